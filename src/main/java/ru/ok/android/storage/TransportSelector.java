/*
 * Sends each HTTP request either over a channel chosen by the controller, labelled "udp", or over
 * the controller's own HTTP stack, labelled "tcp", and logs its timing. The controller comes
 * lazily from the supplier and is then cached. Both paths record RequestMetrics and wrap the
 * response body in a ResponseBodyStream that carries a CompletionLogger. When a send fails before
 * a response exists, that logger is called directly. Channel failures and fatal API errors can
 * resend directly, labelled "tcp_fallback".
 */
package ru.ok.android.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import one.transport.table.KeyValueWriter;
import ru.ok.android.util.function.Supplier;
import ru.ok.android.http.HttpRequest;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.HttpStack;
import ru.ok.android.onelog.OneLogItem;
import ru.ok.android.onelog.OneLogger;
import ru.ok.android.util2.Clock;
import ru.ok.timing.TimeBucket;

public class TransportSelector implements HttpStack
{
	private static final int TRANSPORT_IMAGES = 1;

	/**
	 * Volatile so that a controller cached by one thread is seen by others. Two threads racing on
	 * first use may each call the supplier, and the last write wins.
	 */
	private volatile Ut2Controller cachedSelector;

	private final boolean apiMode;
	private final Supplier<Ut2Controller> selectorSupplier;
	private final OneLogger logger;
	private final Clock clock;
	public final int mode;

	public TransportSelector(int mode, Context context,
							 Supplier<Ut2Controller> selectorSupplier, OneLogger logger, Clock clock)
	{
		this.mode = mode;
		this.selectorSupplier = selectorSupplier;
		this.logger = logger;
		this.clock = clock;

		// Any mode other than TRANSPORT_IMAGES counts as API traffic, which turns on the
		// Invocation-Error fallback check.
		apiMode = (mode != TRANSPORT_IMAGES);
	}

	@Override
	public HttpResponse execute(HttpRequest request) throws IOException
	{
		Ut2Controller selector = cachedSelector;
		if (null == selector)
			cachedSelector = selector = selectorSupplier.get();

		// Taken before the channel lookup, so logged durations include the lookup and any fallback
		// attempt.
		final long start = clock.time();
		Ut2Channel channel = selector.findChannel(request, mode);
		// With a timeBased config the route changes every 2^20 ms (about 17.5 minutes): when bit
		// 20 of currentTimeMillis is 0 the request goes udp, and when it is 1 it goes tcp. Without
		// a channel the request always goes tcp.
		if (channel != null && (!channel.config.timeBased || (System.currentTimeMillis() >>> 20) % 2 == 0))
			return sendWithRoute(request, "udp", start, channel, selector); // 50% branch selection when the flag is set
		// directly send over tcp
		return sendDirect(request, "tcp", start, selector);
	}

	private HttpResponse sendWithRoute(HttpRequest request, String transportType,
									   long start, Ut2Channel channel, Ut2Controller controller) throws IOException
	{
		RequestMetrics metrics = new RequestMetrics();
		CompletionLogger listener = new CompletionLogger(transportType, start, mode, logger, clock, request, controller);
		metrics.grow();
		HttpResponse response;
		try
		{
			response = channel.http.execute(request);
		}
		catch (InterruptedIOException ex)
		{
			// interrupted
			metrics.markResult(false);
			// An interruption is reported and rethrown without a fallback, so a cancelled request
			// is never retried over tcp.
			listener.onCompleted(false, 0L, ex, metrics);
			throw ex;
		}
		catch (IOException ex)
		{
			if (!channel.transport.useFallback)
			{
				metrics.markResult(false);
				listener.onCompleted(false, 0L, ex, metrics);
				throw ex;
			}
			// retry over tcp
			HttpResponse tcp = sendDirect(request, "tcp_fallback", start, controller);
			// Reached only if the fallback send returned; if it throws, the exception propagates
			// and the timer is not reset.
			controller.resetFailTimer();
			return tcp;
		}

		metrics.markEnd();

		if (apiMode)
		{
			String error = response.getHeader("Invocation-Error");
			// A fallback needs an Invocation-Error header whose value is listed in apiFatalErrors.
			// A missing header or an unlisted value keeps the udp response.
			boolean needFallback = (null != error) && channel.config.apiFatalErrors.contains(error);
			if (needFallback)
			{
				// The discarded response's body is closed before resending, and any close error is
				// ignored.
				if (response.body != null)
				{
					try
					{
						response.body.close();
					}
					catch (IOException ignored)
					{
					}
				}
				controller.resetFailTimer();
				return sendDirect(request, "tcp_fallback", start, controller);
			}
		}
		else
		{
			// When logBadImages is set, an image response outside 2xx, for example a 404, is
			// counted under the operation selector.img.404.
			if (channel.config.logBadImages && ((response.statusCode < 200) || (response.statusCode >= 300)))
			{
				OneLogItem e = OneLogItem.builder().setCollector("ok.mobile.app.exp").setType(1).setOperation("selector." +
						"img" + '.' + response.statusCode).setCount(1).build();
				logger.log(e);
            }
		}

		Map<String, String> headers = response.headers;
		// The listener and metrics are handed to the body wrapper, so no successful outcome is
		// logged in this method itself.
		ResponseBodyStream wrapper = new ResponseBodyStream(response.body, listener, metrics);
		return new HttpResponse(response.statusCode, response.contentLength, headers, wrapper, response.resource);
	}

	private HttpResponse sendDirect(
			HttpRequest request, String transport, long start, Ut2Controller controller) throws IOException
	{
		RequestMetrics metrics = new RequestMetrics();
		// The stack comes from the controller for this mode on each call, not from a channel.
		HttpStack http = controller.getHttpFactory(mode);
		CompletionLogger listener = new CompletionLogger(transport, start, mode, logger, clock, request, controller);
		metrics.grow();
		HttpResponse response;
		try
		{
			response = http.execute(request);
		}
		catch (IOException ex)
		{
			metrics.markResult(false);
			listener.onCompleted(false, 0L, ex, metrics);
			throw ex;
		}
		metrics.markEnd();
		Map<String, String> headers = response.headers;
		ResponseBodyStream wrapper = new ResponseBodyStream(response.body, listener, metrics);
		return new HttpResponse(response.statusCode, response.contentLength, headers, wrapper, response.resource);
	}

	/**
	 * Turns one request's outcome into a OneLog profiling event and a raw-metrics record offered
	 * to RequestMetrics.bytesSupplier.
	 */
	private static class CompletionLogger implements ResponseBodyStream.CompletionListener
	{
		final String transportType;
		final long startNanos;
		final Ut2Controller controller;
		final int requestKind;
		final HttpRequest request;
		final OneLogger logger;
		final Clock clock;

		private CompletionLogger(String transportType, long startNanos, int requestKind,
								 OneLogger logger, Clock clock, HttpRequest request, Ut2Controller controller)
		{
			this.transportType = transportType;
			this.startNanos = startNanos;
			this.requestKind = requestKind;
			this.logger = logger;
			this.clock = clock;
			this.request = request;
			this.controller = controller;
		}

		@Override
		public void onCompleted(boolean complete, long receivedBytes, IOException ex, RequestMetrics logData)
		{
			// Converts the nanosecond difference to milliseconds: for example, 250,000,000 ns
			// gives 250 ms. A negative delta is logged as time.goes.back, and the event is
			// dropped.
			long deltaMs = (clock.time() - startNanos) / 1000000;
			if (deltaMs < 0L)
			{
				// the clock went backwards
				controller.logError(null, "time.goes.back");
				return;
			}
			// A failure must carry its exception: complete=false with a null ex is treated as a
			// broken invariant.
			if (!complete && (ex == null)) throw new AssertionError();
			String contentType = request.contentType;

			// Requests with the content type log.externalLog produce neither an event nor raw
			// metrics.
			if ("log.externalLog".equals(contentType)) return;

			boolean api = requestKind != TRANSPORT_IMAGES;
			// Image events leave datum 5 and logContext null.
			String contentTypeCmp = api ? contentType : null;
			TimeBucket timeBucket = TimeBucket.forDuration(deltaMs, TimeUnit.MILLISECONDS);
			String bytesLabel = formatCount(receivedBytes);
			// The result is ok when complete, interrupted for an InterruptedIOException, and fail
			// otherwise. For example, a refused connection on an image request gives
			// ut2.slector.img.fail.
			String result = complete ? "ok" : ((ex instanceof InterruptedIOException) ? "interrupted" : "fail");
			final String type = "ut2.slector." + (api ? "api" : "img") + '.' + result;
			String network = describeNetwork();
            String host = Uri.parse(request.url).getHost();
			OneLogItem event = OneLogItem.builder().setCollector("ok.mobile.apps.profilingUt2").setType(1).setOperation(type)
					.setCount(1).setTime(deltaMs).setNetwork(network).setDatum(1, timeBucket).setDatum(2, bytesLabel).setDatum(4, transportType)
					.setDatum(5, contentTypeCmp).setCustom("req.host", host).setCustom("low.prio", request.cacheable ? "low" : "normal")
					.setCustom("id", String.valueOf(request.hashCode())).setCustom("v", "2.6.7")
					.build();
			logger.log(event);

			// queue the raw metrics
			RequestMetrics.bytesSupplier.offer(new KeyValueWriter()
					.putString("logContext", contentTypeCmp)
					.putString("transportType", this.transportType)
					.putString("network", network)
					.putString("host", host)
					.putBytes("logData", logData.toByteArray())
					.build());
		}

		private String describeNetwork()
		{
			// Joins the bandwidth class with the active network type: the subtype name on mobile,
			// such as good_LTE, or the type name otherwise, such as moderate_WIFI. Returns null
			// when the quality is null or is none of the four listed, and the quality alone when
			// no active network is known.
			com.facebook.network.connectionclass.ConnectionQuality quality = com.facebook.network.connectionclass.ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
			if (quality == null) return null;
			String netDesc;
			switch (quality)
			{
				case POOR:
					netDesc = "poor";
					break;
				case MODERATE:
					netDesc = "moderate";
					break;
				case GOOD:
					netDesc = "good";
					break;
				case EXCELLENT:
					netDesc = "excellent";
					break;
				default:
					return null;
			}
			String type = null;
			ConnectivityManager cm = controller.connectivityManager;
			if (cm != null)
			{
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null)
				{
					if (info.getType() == ConnectivityManager.TYPE_MOBILE)
					{
						type = info.getSubtypeName();
					}
					else
					{
						type = info.getTypeName();
					}
				}
			}
			return type == null ? netDesc : netDesc + '_' + type;
		}
	}

	/**
	 * Buckets a byte count in thousands using integer division, so 999 bytes gives 0k. Up to 10 is
	 * kept exact, up to 100 is rounded down to tens, up to 1000 to hundreds, and anything above is
	 * 1000k+. For example, 47,900 gives 47 and then 40k, 523,000 gives 500k, and a negative count
	 * gives -1.
	 */
	public static String formatCount(long count)
	{
		if (count < 0) return "-1";
		long val = count / 1000;
		if (val <= 10)
		{
			return val + "k";
		}
		if (val <= 100)
		{
			return (val / 10 * 10) + "k";
		}
		if (val <= 1000)
		{
			return (val / 100 * 100) + "k";
		}
		return "1000k+";
	}
}
