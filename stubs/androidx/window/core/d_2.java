// Stand-in for the Subscription ConsumerAdapter.createSubscription returns, as R8 named it (d);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.window.core;

import java.lang.reflect.Method;

public class d_2 {
    public d_2(Method removeMethod, Object obj, Object listener) {
    }
}
