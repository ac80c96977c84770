package com.elrevia.software.patterns;

/**
 * The command pattern consists of two parts :Command and Receiver.<br>
 * <p>
 * <b>Command</b> is to handle event by <b>receiver</b>.
 */
public interface ICommand {
    /**
     * Arguments arrive as untyped varargs, so the code firing an event and the listener must agree
     * on their order and types.
     */
    public interface IEventListener {
        /**
         * Called when an event occurs
         *
         * @param objects event data
         */
        public void onEvent(Object... objects);
    }

    /**
     * Execute the command
     *
     * @param objects command arguments
     * @return the command result
     */
    public Object exec(Object... objects);

    /**
     * Set the cancel state
     */
    public void cancel();

    /**
     * check that receive cancel event or not
     *
     * @return True if receive cancel event
     */
    public boolean isCancelled();
}
