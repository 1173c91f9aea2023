/*
 * Builds a singly linked chain of handlers. append links each new handler after the current tail,
 * build wraps the first one, and dispatch gives data only to that first handler.
 */
package cn.renrador.pen.chain;

public class ChainDispatcher<D> {
    private ChainHandler<D> head;

    private ChainDispatcher(ChainHandler<D> head) {
        this.head = head;
    }

    public void dispatch(D data) {
        head.process(data);
    }

    public static class ChainBuilder<D> {
        private ChainHandler<D> head = null;
        private ChainHandler<D> tail = null;

        public ChainBuilder<D> append(ChainHandler<D> handler) {
            if (head == null) {
                head = handler;
                tail = handler;
            } else {
                tail.setNext(handler);
                tail = handler;
            }
            return this;
        }

        /**
         * If append was never called, head is still null, so dispatch on the built dispatcher
         * throws NullPointerException.
         */
        public ChainDispatcher<D> build() {
            return new ChainDispatcher<>(head);
        }
    }
}
