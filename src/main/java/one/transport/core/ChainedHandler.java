/*
 * Fans a stream of responses out to several translators and merges what they produce into one
 * output. create splits the response subscribable into one route per translator and subscribes a
 * handler to each route. Every handler puts its translations into the one shared sink, whose taken
 * side is returned to the caller.
 */
package one.transport.core;

import java.util.concurrent.Executor;
import one.transport.c.chain.ChainUtil;
import one.transport.c.chain.Subscribable;

class ChainedHandler extends ExecutorHandler<Response> {
    private final Translator source;
    private final Channel3<Result> sink;

    private ChainedHandler(Executor executor, Translator source, Channel3<Result> sink) {
        super(executor);
        this.source = source;
        this.sink = sink;
    }

    @Override
    public void onResult(Response response) {
        // A null translation is dropped, so a translator can filter responses out.
        Result outcome = this.source.translate(response);
        if (outcome != null) {
            sink.put(outcome);
        }
    }

    public static Subscribable<Result> create(Subscribable<Response> responses, Translator[] sources, Executor executor) {
        // With a null or empty translator array, nothing ever feeds the returned settable.
        if (sources != null && sources.length != 0) {
            int count = sources.length;
            Subscribable[] routers = RoundRobinSink.split(responses, count);

            // With more than one route, several handlers can put into the shared sink, so the
            // atomic channel is used; a single route gets the simple one.
            Channel3<Result> sink =
                    count > 1
                            ? Channels.atomicChannel()
                            : Channels.simpleChannel();

            Subscribable<Result> rawOut = sink.take();

            for (int i = 0; i < count; ++i) {
                Subscribable routedRequests = routers[i];
                Translator source = sources[i];
                ChainedHandler sub = new ChainedHandler(executor, source, sink);
                routedRequests.subscribe(sub);
            }

            return rawOut;
        } else {
            return ChainUtil.newSettable();
        }
    }
}
