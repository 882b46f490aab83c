/*
 * Splits one chain into several by dealing its values to the outputs in turn: with 3 outputs,
 * values a, b, c, d go to outputs 0, 1, 2, 0. Each output is a chain of Settables whose empty tail
 * is kept in values, and split returns the heads.
 */
package one.transport.core;

import java.util.Arrays;
import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Handler2;
import one.transport.c.chain.Link;
import one.transport.c.chain.Settable;
import one.transport.c.chain.Subscribable;

public final class RoundRobinSink<T> implements Handler2<T> {
    private Settable[] values;
    private int idx;

    public RoundRobinSink(int size) {
        values = new Settable[size];

        for (int i = 0; i < size; i++) {
            values[i] = ChainUtil.newSettable();
        } // end of for
    }

    @Override
    public void accept(Subscribable<T> previous,
                       Link<T> currentLink) {
        Link<T> link = currentLink;
        Settable currentSettable = values[idx];
        values[idx] = ChainUtil.newSettable();
        currentSettable.set(link.getValue(), values[idx]);

        idx++;
        if (idx == values.length) {
            idx = 0;
        } // end of if

        link.getNext().subscribe(this);
    } // end of accept

    public static <T> Subscribable<T>[] split(Subscribable<T> source,
                                              int outputs) {
        if (outputs <= 0) {
            throw new IllegalArgumentException();
        } // end of if

        // A single output needs no sink, so the source itself is returned.
        if (outputs == 1) {
            return new Subscribable[]{source};
        } // end of if

        RoundRobinSink<T> rs = new RoundRobinSink<T>(outputs);
        // The heads are copied before subscribing, because accept replaces each entry with that
        // output's new tail.
        Subscribable<T>[] result = Arrays.copyOf(rs.values, rs.values.length);

        source.subscribe(rs);
        return result;
    }
}
