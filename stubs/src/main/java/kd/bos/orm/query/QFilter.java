/* Stand-in for the host platform: one condition of a query; the plug-in only uses "=". */
package kd.bos.orm.query;

public class QFilter {

    private final String property;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    /** A property of the queried entity, or a dotted path that follows references. */
    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
