// Stand-in for androidx.window.core.ConsumerAdapter's ConsumerHandler and the Subscription that
// createSubscription returns;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.window.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;

public final class ConsumerAdapter {

    public static class ConsumerHandler implements InvocationHandler {
        private final Function1<Object, Unit> consumer;

        /**
         * No cast by clazz as in the library; equals and hashCode throw here.
         */
        public ConsumerHandler(KClass<?> clazz, Function1<Object, Unit> consumer) {
            this.consumer = consumer;
        }

        /** Consumer.accept goes to the consumer; nothing else is handled. */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("accept") && args != null && args.length == 1) {
                consumer.invoke(args[0]);
                return null;
            }
            throw new UnsupportedOperationException(method.getName());
        }
    }

    public static class Subscription {
        public Subscription(Method removeMethod, Object obj, Object listener) {
        }
    }
}
