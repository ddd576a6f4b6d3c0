// Stand-in for solid.collectors.ToSolidList of Solid's streams (info.android15.solid:streams 2.x), which Maven Central
// does not serve: it serves only 3.0.1, whose solid.stream.Stream the app uses and which no longer has this collector.
// It collects a stream into a list that can't be changed.
package solid.collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import solid.functions.Func1;

public class ToSolidList {

    public static <T> Func1<Iterable<T>, List<T>> toSolidList() {
        return new Func1<Iterable<T>, List<T>>() {
            @Override
            public List<T> call(Iterable<T> iterable) {
                List<T> list = new ArrayList<>();
                for (T value : iterable) {
                    list.add(value);
                }
                return Collections.unmodifiableList(list);
            }
        };
    }
}
