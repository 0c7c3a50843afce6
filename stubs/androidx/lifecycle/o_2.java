/* Stand-in for androidx's process lifecycle, under the names the app imports: an observer. */
package androidx.lifecycle;

public interface o_2 {
}
