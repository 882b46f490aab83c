package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.List;

import ru.ok.api.Session;
import ru.ok.api.donation.parser.DonationParser;
import ru.ok.model.donate.Donate;
import ru.ok.model.donate.DonationSummary;
import ru.ok.model.donate.KeyedLabel;
import ru.ok.model.donate.Period;
import ru.ok.payment.request.ConfirmPaymentTokenRequest;
import ru.ok.payment.request.ReservePaymentTokenRequest;
import ru.ok.response.text.TextExtractor;
import ru.ok.video.donate.CreateDonateRequest;
import ru.ok.video.donate.GetAvailableDonatesRequest;
import ru.ok.video.donate.GetDonatesTopRequest;

/** A donation draft and its payment: the payment stand-in never pays, so the donation stays out of the top. */
public class DonationsApiTest extends ApiStubTestBase {

    @Test
    public void donationDraftIsMadeButPaymentIsNeverConfirmed() throws Exception {
        Session boris = session(signIn("boris", "boris-pass2"));
        List<Donate> crates = DonationParser.parseDonationItems(call(boris, new GetAvailableDonatesRequest()));
        assertEquals(3, crates.size());

        Donate crate = crates.get(1);
        KeyedLabel draft = DonationParser.parseDonation(call(boris, new CreateDonateRequest(crate.id, "1001", "4001", crate.amount, "Hi", false)));
        assertFalse(draft.label.isEmpty());

        String token = TextExtractor.extractText2(call(boris, new ReservePaymentTokenRequest(crate.productId, null)));
        assertFalse(token.isEmpty());
        assertNotEquals("0", TextExtractor.extractText(call(boris, new ConfirmPaymentTokenRequest(token, ""))));

        DonationSummary top = DonationParser.parseDonatesTop(call(boris, new GetDonatesTopRequest(Period.ALL_TIME, "4001", null, 10)).getJsonObject());
        assertEquals(0, top.entries.size());
    }
}
