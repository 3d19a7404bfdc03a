/*
 * Runs a chain of actions that ends in a root action with error handlers. Each added action
 * becomes the new head in front of the previous one, so run() executes the newest action first and
 * the root last. An action gets its own Chain link and moves on only by calling next(); calling
 * error() or networkError() instead skips all remaining actions and reaches the root's handler.
 */
package com.amazon.edu.dialog.databases;

public class ChainedCallback {

    private Chain head;
    private int count = 0;

    public ChainedCallback(RootAction finalAction) {
        head = new RootChain(finalAction);
    }

    public void addAction(Action action) {
        // Count is zero for the root, so with root R, adding A then B gives B(2) -> A(1) -> R(0)
        // and run() starts at B.
        head = new Chain(++count, action, head);
    }

    public int getCount() {
        return count;
    }

    public void run() {
        head.execute();
    }

    public interface RootAction extends Action {
        public void error();

        public void networkError();
    }

    public interface Action {
        public void run(Chain chain);
    }

    public class Chain {

        final int id;
        final Action action;
        final Chain next;

        private Chain(int id, Action action, Chain next) {
            this.id = id;
            this.action = action;
            this.next = next;
        }

        private void execute() {
            action.run(this);
        }

        public void next() {
            if (next != null) {
                next.execute();
            }
        }

        /**
         * Forwards without running any action; only RootChain overrides this to call the handler.
         */
        public void error() {
            // Pass up the chain until you find the root.
            if (next != null) {
                next.error();
            }
        }

        public void networkError() {
            // Pass up the chain until you find the root.
            if (next != null) {
                next.networkError();
            }
        }
    }

    private class RootChain extends Chain {

        private RootChain(RootAction action) {
            super(0, action, null);
        }

        @Override
        public void error() {
            ((RootAction) action).error();
        }

        @Override
        public void networkError() {
            ((RootAction) action).networkError();
        }
    }
}
