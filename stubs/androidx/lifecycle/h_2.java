/*
 * Stand-in for androidx's process lifecycle, under the names the app imports: the lifecycle that
 * observers are added to. An event runs each observer method marked with it.
 */
package androidx.lifecycle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class h_2 {
    public enum a_2 {
        ON_START
    }

    private final List<o_2> observers = new ArrayList<>();

    public void a(o_2 observer) {
        observers.add(observer);
    }

    void dispatch(a_2 event) {
        for (o_2 observer : new ArrayList<>(observers)) {
            for (Method method : observer.getClass().getMethods()) {
                y_2 mark = method.getAnnotation(y_2.class);
                if (mark != null && mark.value() == event) {
                    try {
                        method.invoke(observer);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
