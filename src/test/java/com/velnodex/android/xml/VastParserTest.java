/*
 * Checks that VastParser turns VAST bytes into Advert objects. It covers the fixture's in-line ad
 * A1 with its fields, linear creative, industry icon, three non-linear creatives and tracking
 * schedule, and it covers which ads are dropped. Unparsable or null input gives null rather than
 * an empty result. The VAST text comes straight from CsmFixture, so {{NODE}} is never replaced
 * here and stays inside the expected URLs.
 */
package com.velnodex.android.xml;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static com.velnodex.android.hls.analytic.CsmFixture.vast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.HtmlResource;
import com.velnodex.android.hls.analytic.advert.IframeResource;
import com.velnodex.android.hls.analytic.advert.IndustryIcon;
import com.velnodex.android.hls.analytic.advert.LinearCreative;
import com.velnodex.android.hls.analytic.advert.NonLinearCreative;
import com.velnodex.android.hls.analytic.advert.StaticResource;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest
{
    /**
     * Prefix of A1's tracking URLs in the fixture's VAST.
     */
    private static final String T = "http://{{NODE}}/t/A1/";

    private static List<Advert> parse(String vast)
    {
        // Both flags are false in every call in this test.
        return VastParser.parse(vast.getBytes(), false, false).getAdverts();
    }

    @Test
    public void inLineAdBecomesAdvertWithItsCreatives()
    {
        String extensions = "<Extensions><Extension type=\"filler\"><Reason>fill</Reason></Extension></Extensions>";
        Advert advert = parse(vast(ad("A1", "00:00:10.000", extensions))).get(0);

        // The Ad id ext_YO_A1 splits at _YO_: the part before it is the non-Velnodex id ext, and
        // the part after it is the Velnodex id A1.
        assertEquals("ext_YO_A1", advert.getId());
        assertEquals("A1", advert.getVelnodexId());
        assertEquals("ext", advert.getNonVelnodexId());
        // The Duration 00:00:10.000 becomes 10000 milliseconds.
        assertEquals(10000, advert.getDuration());
        assertEquals(2, advert.getSequence());
        assertEquals("Title A1 About A1 Maker", advert.getAdTitle() + " " + advert.getDescription() + " " + advert.getAdvertiser());
        assertEquals("CPM EUR 1.50", advert.getPricing().getPricingModel() + " " + advert.getPricing().getCurrency() + " " + advert.getPricing().getValue());
        assertEquals("stand-in 4.1", advert.getAdSystem().getAdSystemType() + " " + advert.getAdSystem().getVersion());
        assertEquals(T + "survey", advert.getSurveyUrl());
        assertEquals(T + "error?code=[ERRORCODE]", advert.getErrorUrl());
        assertEquals(Arrays.asList(T + "impression"), advert.getImpressionUrls());
        // The advert is a filler because its Extension has type="filler".
        // adsThatAreNoVelnodexInLineLinearAreLeftOut shows that an ad without extensions is not.
        assertTrue(advert.isFiller());
        // The block holds what is inside Extensions, without the Extensions element itself.
        assertEquals("<Extension type=\"filler\"><Reason>fill</Reason></Extension>", advert.getExtensionBlock());

        LinearCreative linear = advert.getLinearCreative();
        assertEquals("A1-linear 1 param=1", linear.getId() + " " + linear.getSequence() + " " + linear.getAdParameters());
        assertEquals("http://{{NODE}}/media/A1.mp4", linear.getAssetUri());
        // Macros such as [CONTENTPLAYHEAD] and [ASSETURI] are kept as written, not filled in.
        assertEquals(Arrays.asList(T + "midpoint?ph=[CONTENTPLAYHEAD]&cb=[CACHEBUSTING]&asset=[ASSETURI]"), linear.getTrackingUrl("midpoint"));
        assertEquals(T + "landing", linear.getVideoClicks().getClickThroughUrl());
        assertEquals(Arrays.asList(T + "click"), linear.getVideoClicks().getClicktrackings());
        assertEquals(Arrays.asList(T + "custom"), linear.getVideoClicks().getCustomclicks());
        // The advert's extension block is handed on to each creative: the linear one here and the
        // first non-linear one below.
        assertEquals(advert.getExtensionBlock(), linear.getExtensionBlock());

        IndustryIcon icon = linear.getIndustryIcons().get(0);
        // Offset 1000 and duration 2500 are in milliseconds.
        assertEquals("AdChoices 20x10 right,top 1000+2500 js", icon.getProgram() + " " + icon.getWidth() + "x" + icon.getHeight() + " "
            + icon.getXPosition() + "," + icon.getYPosition() + " " + icon.getOffset() + "+" + icon.getDuration() + " " + icon.getApiFramework());
        assertEquals(T + "icon.png", ((StaticResource) icon.getResource()).getUrl());
        assertEquals(T + "icon-landing", icon.getVideoClicks().getClickThroughUrl());
        assertEquals(Arrays.asList(T + "icon-click"), icon.getVideoClicks().getClicktrackings());
        assertEquals(Arrays.asList(T + "icon-view"), icon.getViewTrackings());

        List<NonLinearCreative> nonLinears = advert.getNonLinearCreatives();
        // There is one non-linear per resource kind, in document order: static image, iframe, then
        // HTML.
        assertEquals(3, nonLinears.size());
        NonLinearCreative nl = nonLinears.get(0);
        assertEquals("A1-static 300x50 600x100 true true none 5000", nl.getId() + " " + nl.getWidth() + "x" + nl.getHeight() + " "
            + nl.getExpandedWidth() + "x" + nl.getExpandedHeight() + " " + nl.isScalable() + " " + nl.isMaintainAspectRatio() + " "
            + nl.getApiFramework() + " " + nl.getMinimumDuration());
        StaticResource image = (StaticResource) nl.getResource();
        assertEquals("image/png http://{{NODE}}/res/A1.png", image.getCreativeType() + " " + image.getUrl());
        assertEquals(T + "nl-landing", nl.getVideoClicks().getClickThroughUrl());
        assertEquals(Arrays.asList(T + "nl-click"), nl.getVideoClicks().getClicktrackings());
        assertEquals(Arrays.asList(T + "nl-view"), nonLinears.get(2).getTrackingUrl("creativeView"));
        assertEquals("http://{{NODE}}/res/A1.html", ((IframeResource) nonLinears.get(1).getResource()).getUrl());
        HtmlResource html = (HtmlResource) nonLinears.get(2).getResource();
        assertEquals("<b>A1</b> true", html.getStringData() + " " + html.isEncoded());
        assertEquals(advert.getExtensionBlock(), nl.getExtensionBlock());

        // The schedule is keyed by milliseconds into the ad. For a 10000 ms duration the quartiles
        // fall at 2500, 5000 and 7500, complete falls at 10000, and creativeView and start are
        // both at 0.
        assertEquals("{0=creativeView, 1=start, 2500=firstQuartile, 5000=midpoint, 7500=thirdQuartile, 10000=complete}",
            advert.getTrackingSchedule().toString());
    }

    @Test
    public void adsThatAreNoVelnodexInLineLinearAreLeftOut()
    {
        // Each of the first three ads fails one condition: the wrapper has no InLine, noLinear has
        // only a NonLinear creative, and notVelnodex has an id without _YO_.
        String wrapper = "<Ad id=\"w_YO_W1\"><Wrapper><VASTAdTagURI>http://x/vast</VASTAdTagURI><Creatives><Creative><Linear>"
            + "<TrackingEvents/></Linear></Creative></Creatives></Wrapper></Ad>";
        String noLinear = "<Ad id=\"n_YO_N1\"><InLine><Creatives><Creative><NonLinearAds><NonLinear/></NonLinearAds></Creative></Creatives></InLine></Ad>";
        String notVelnodex = ad("A2", "00:00:05", "").replace("ext_YO_A2", "plain-id");

        List<Advert> adverts = parse(vast(wrapper, noLinear, notVelnodex, ad("A3", "00:00:05", "")));

        assertEquals(1, adverts.size());
        assertEquals("A3", adverts.get(0).getVelnodexId());
        assertFalse(adverts.get(0).isFiller());
        // Without an Extensions element the extension block is null rather than empty.
        assertNull(adverts.get(0).getExtensionBlock());
        // A VAST with no Ad elements gives an empty list, unlike non-XML, which gives null.
        assertTrue(parse("<VAST version=\"3.0\"/>").isEmpty());
    }

    @Test
    public void bytesThatAreNoXmlGiveNull()
    {
        assertNull(VastParser.parse("not xml".getBytes(), false, false));
        assertNull(VastParser.parse(null, false, false));
    }
}
