// Stand-in for the app maker's XMPP server: an XML element tree, read from a pull parser and written back out.
package xmppstub;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class El {
    final String name;
    final String ns;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Object> kids = new ArrayList<>();

    El(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }

    /** Reads the element the parser stands on (a START_TAG) up to its END_TAG. */
    static El read(XmlPullParser p) throws Exception {
        El e = new El(p.getName(), p.getNamespace());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String n = p.getAttributeName(i);
            e.attrs.put("http://www.w3.org/XML/1998/namespace".equals(p.getAttributeNamespace(i)) ? "xml:" + n : n, p.getAttributeValue(i));
        }
        for (int t = p.next(); t != XmlPullParser.END_TAG; t = p.next()) {
            if (t == XmlPullParser.START_TAG) e.kids.add(read(p));
            else if (t == XmlPullParser.TEXT) e.kids.add(p.getText());
            else if (t == XmlPullParser.END_DOCUMENT) throw new java.io.EOFException();
        }
        return e;
    }

    El attr(String k, Object v) {
        if (v == null) attrs.remove(k); else attrs.put(k, v.toString());
        return this;
    }

    String attr(String k) {
        return attrs.get(k);
    }

    El add(El child) {
        kids.add(child);
        return this;
    }

    /** Adds a child and returns it. */
    El sub(String name, String ns) {
        El c = new El(name, ns == null ? this.ns : ns);
        kids.add(c);
        return c;
    }

    El text(Object t) {
        if (t != null) kids.add(t.toString());
        return this;
    }

    El child(String name) {
        for (Object k : kids) if (k instanceof El && ((El) k).name.equals(name)) return (El) k;
        return null;
    }

    El child(String name, String ns) {
        for (Object k : kids) if (k instanceof El && ((El) k).name.equals(name) && ((El) k).ns.equals(ns)) return (El) k;
        return null;
    }

    List<El> children() {
        List<El> l = new ArrayList<>();
        for (Object k : kids) if (k instanceof El) l.add((El) k);
        return l;
    }

    String text() {
        StringBuilder b = new StringBuilder();
        for (Object k : kids) if (k instanceof String) b.append(k);
        return b.toString();
    }

    String childText(String name) {
        El c = child(name);
        return c == null ? null : c.text();
    }

    El copy() {
        El c = new El(name, ns);
        c.attrs.putAll(attrs);
        for (Object k : kids) c.kids.add(k instanceof El ? ((El) k).copy() : k);
        return c;
    }

    /** The first element child, the payload of an IQ. */
    El payload() {
        List<El> l = children();
        return l.isEmpty() ? null : l.get(0);
    }

    String xml(String parentNs) {
        StringBuilder b = new StringBuilder("<").append(name);
        if (!ns.equals(parentNs)) b.append(" xmlns='").append(esc(ns)).append('\'');
        for (Map.Entry<String, String> a : attrs.entrySet()) b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
        if (kids.isEmpty()) return b.append("/>").toString();
        b.append('>');
        for (Object k : kids) b.append(k instanceof El ? ((El) k).xml(ns) : esc((String) k));
        return b.append("</").append(name).append('>').toString();
    }

    @Override
    public String toString() {
        return xml(XmppServer.CLIENT_NS);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
