/*
 * Parses video.get-style JSON objects with VideoParser.parseVideo and checks the Stream's
 * annotations. The list has one entry per element of annotations.channels, in the same order, and
 * each entry is cast to the class its type maps to. The first test covers products and a poll-set
 * result; the second covers annotations with parts missing.
 */
package ru.ok.video.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.ok.api.video.model.Stream;
import ru.ok.video.annotations.item.poll.PollAnnotation;
import ru.ok.video.annotations.item.poll.PollResult;
import ru.ok.video.annotations.item.poll.PollSetResult;
import ru.ok.video.annotations.model.AnnotationType;
import ru.ok.video.annotations.model.item.product.ProductData;
import ru.ok.video.annotations.model.product.ProductLinkAnnotation;
import ru.ok.video.annotations.model.text.TextAnnotation;

/** video.get answer with annotations: VideoParser hands each one to AnnotationJsonParser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoAnnotationsTest {

    @Test
    public void videoGetAnnotationsAreParsed() throws Exception {
        // Three channels: a PRODUCT_LINK with two products, a POLL_SET_RESULT with one winner, and
        // a GIFT.
        JSONObject video = new JSONObject("{\"id\":\"42\",\"owner_id\":\"7\",\"title\":\"Live\",\"annotations\":{\"channels\":["
                + "{\"type\":\"PRODUCT_LINK\",\"delay\":5000,\"duration\":15000,\"mall_products\":["
                + "{\"id\":\"p1\",\"section\":\"s9\",\"title\":\"Kettle\",\"image\":\"http://img/p1.png\",\"price\":12999},"
                + "{\"id\":\"p2\",\"section\":\"s9\",\"title\":\"Cup\",\"image\":\"\",\"price\":500}]},"
                + "{\"type\":\"POLL_SET_RESULT\",\"poll_set_result\":{\"total_amount\":1000,\"winners_total_count\":3,"
                + "\"poll_set_id\":11,\"is_winner\":true,\"lottery\":false,"
                + "\"winners\":[{\"id\":\"u1\",\"full_name\":\"Ann\",\"image\":\"http://img/u1.png\",\"amount_won\":300}]}},"
                + "{\"type\":\"GIFT\"}]}}");

        Stream stream = VideoParser.parseVideo(video);

        assertEquals(3, stream.annotations.size());
        // A type mapped to another class would throw ClassCastException here and fail the test.
        ProductLinkAnnotation products = (ProductLinkAnnotation) stream.annotations.get(0);
        assertEquals(AnnotationType.PRODUCT_LINK, products.getType());
        assertEquals(5000, products.getDelay());
        assertEquals(15000, products.getDuration());
        ProductData kettle = products.getItems().get(0);
        assertEquals("p1", kettle.getId());
        assertEquals("Kettle", kettle.getTitle());
        assertEquals("s9", kettle.getSection());
        // The price stays the integer given, 12999, with no conversion.
        assertEquals(12999, kettle.getPrice());
        assertEquals("http://img/p1.png", kettle.getUrl().toString());
        // The second product's blank image gives a null URL rather than an empty one.
        assertNull(products.getItems().get(1).getUrl());

        PollSetResult result = (PollSetResult) stream.annotations.get(1);
        // Fields map as winners_total_count to getCorrect, poll_set_id to getVotes and is_winner
        // to getValid.
        assertEquals(3, result.getCorrect());
        assertEquals(11, result.getVotes());
        assertTrue(result.getValid());
        assertEquals(1, result.results.size());
        assertEquals("http://img/u1.png", result.results.get(0).getImage());
        // Each winner becomes one entry of results, with amount_won read back through getCount.
        assertEquals(300, result.results.get(0).getCount());

        // GIFT leaves a null in its place, so the size counts it and the indices still match the
        // JSON.
        assertNull(stream.annotations.get(2));
    }

    @Test
    public void aPollWithNoAnswersYetAndATextWithNoBlockAreParsed() throws Exception {
        // The POLL_RESULT question has no options, the TEXT has no block and the STOP has only a
        // delay.
        JSONObject video = new JSONObject("{\"id\":\"43\",\"owner_id\":\"7\",\"title\":\"Quiz\",\"annotations\":{\"channels\":["
                + "{\"type\":\"POLL\",\"poll_question\":{\"id\":5,\"title\":\"Ready?\"}},"
                + "{\"type\":\"POLL_RESULT\",\"poll_question\":{\"id\":5}},{\"type\":\"TEXT\"},{\"type\":\"STOP\",\"delay\":9000}]}}");

        Stream stream = VideoParser.parseVideo(video);

        assertEquals(5, ((PollAnnotation) stream.annotations.get(0)).getPoll().getId());
        // Missing options give an empty list, not null.
        assertTrue(((PollResult) stream.annotations.get(1)).getPoll().getOptions().isEmpty());
        assertTrue(((TextAnnotation) stream.annotations.get(2)).items.isEmpty());
        // STOP is checked only through the base getters, with no subclass cast.
        assertEquals(AnnotationType.STOP, stream.annotations.get(3).getType());
        assertEquals(9000, stream.annotations.get(3).getDelay());
    }
}
