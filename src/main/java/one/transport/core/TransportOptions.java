/*
 * Mutable options holder. withPolicy changes this instance and returns it for chaining, and the
 * policy defaults to Policy.DEFAULT.
 */
package one.transport.core;

public class TransportOptions {

    Policy policy;

    public TransportOptions() {
        this.policy = Policy.DEFAULT;
    }

    public TransportOptions withPolicy(Policy policy) {
        this.policy = policy;
        return this;
    }

}
