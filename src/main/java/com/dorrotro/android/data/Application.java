package com.dorrotro.android.data;

import android.os.Handler;
import android.os.Looper;

import com.dorrotro.android.data.message.MessageManager;
import com.dorrotro.quarelio.read.ReadReceiptManager;
import com.quarelio.android.base.common.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's Application: the one instance, the main thread, the UI listeners and the managers
 * that hear every connection's stanzas.
 */
public class Application extends android.app.Application {

    private static volatile Application instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Map<Class<? extends BaseUIListener>, Collection<BaseUIListener>> uiListeners = new HashMap<>();

    private final List<Object> managers = new ArrayList<>();

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Constants.load(this);
        // Before any connection is made, so that ReadReceiptManager's parser is on every connection.
        addManager(MessageManager.getInstance());
        addManager(ReadReceiptManager.getInstance());
    }

    /**
     * Runs the runnable now on the main thread, or posts it there from any other thread.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public <T extends BaseUIListener> void addUIListener(Class<T> cls, T listener) {
        synchronized (uiListeners) {
            Collection<BaseUIListener> listeners = uiListeners.get(cls);
            if (listeners == null) {
                listeners = new ArrayList<>();
                uiListeners.put(cls, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * A copy, so listeners may be called on any thread while others are added.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseUIListener> Collection<T> getUIListeners(Class<T> cls) {
        synchronized (uiListeners) {
            Collection<BaseUIListener> listeners = uiListeners.get(cls);
            return listeners == null ? new ArrayList<T>() : new ArrayList<>((Collection<T>) listeners);
        }
    }

    /**
     * Registers a manager; each connection hands its stanzas to the managers that are
     * {@link com.dorrotro.android.data.connection.listeners.OnPacketListener}s.
     */
    public void addManager(Object manager) {
        synchronized (managers) {
            managers.add(manager);
        }
    }

    public <T> Collection<T> getManagers(Class<T> cls) {
        List<T> result = new ArrayList<>();
        synchronized (managers) {
            for (Object manager : managers) {
                if (cls.isInstance(manager)) {
                    result.add(cls.cast(manager));
                }
            }
        }
        return result;
    }
}
