/*
 * Builds catalogs from userData fixtures that vary the plan, the free master flag, masters left
 * and single-master credits. It checks the price string that each master format and plan shows.
 * The first test also relies on a catalog built from data storing its price list for a later null
 * construction.
 */
package app.billing;

import static app.billing.Fixtures.subscription;
import static app.billing.Fixtures.userData;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The display prices the send dialog and Upgrade show, by plan, credits and free master. */
@RunWith(RobolectricTestRunner.class)
public class ProductCatalogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the four master display prices in the fixed order m4a, mp3, wav, hd that every array
     * assertion uses.
     */
    private String[] masterPrices(ProductCatalog catalog) {
        return new String[]{catalog.getMasterM4a().displayPrice, catalog.getMasterMp3().displayPrice,
                catalog.getMasterWav().displayPrice, catalog.getMasterHd().displayPrice};
    }

    @Test
    public void withoutPlanOrCreditsEveryFormatCostsAndYearlyPlansShowPerMonth() throws Exception {
        // A free type with no free master and no credits, so nothing is included.
        ProductCatalog catalog = new ProductCatalog(userData(subscription("free", false, false, 0), 0, 0, 0, 0), context);
        // The EUR currency becomes a € prefix, replacing the &euro; suffix in the fixture strings.
        assertArrayEquals(new String[]{"€2.99", "€2.99", "€6.99", "€9.99"}, masterPrices(catalog));
        assertFalse(catalog.isFree("m4a"));
        assertEquals("€4.99 / month", catalog.getBasicAccountMonth().displayPrice);
        // Yearly plans are shown per month. For example, 49.90 / 12 = 4.158 gives €4.16, and
        // 199.90 / 12 = 16.658 gives €16.66.
        assertEquals("€4.16 / month", catalog.getBasicAccountYear().displayPrice);
        assertEquals("€16.66 / month", catalog.getUnlimitedAccountYear().displayPrice);
        assertEquals(2151, catalog.getProduct("master-wav").variationId);
        // The fixture sends WAV, and the catalog is expected to hold the format attribute in lower
        // case.
        assertEquals("wav", catalog.getMasterWav().attributes.get("format"));

        // A new catalog without userData reads the price list the first one stored.
        assertEquals("€39.99 / month", new ProductCatalog(null, context).getStudioAccountMonth().displayPrice);
    }

    @Test
    public void freeMasterCreditsAndPlansMakeFormatsFreeOrIncluded() throws Exception {
        ProductCatalog freeMaster = new ProductCatalog(userData(subscription("free", true, false, 0), 0, 0, 0, 0), context);
        // The free master covers only m4a and mp3, so wav keeps its price.
        assertEquals("Free", freeMaster.getMasterM4a().displayPrice);
        assertEquals("Free", freeMaster.getMasterMp3().displayPrice);
        assertEquals("€6.99", freeMaster.getMasterWav().displayPrice);
        assertTrue(freeMaster.isFree("mp3"));

        // The credit counts are m4a 2, mp3 0, wav 1, hd 0. A nonzero count shows "N included" and
        // makes the format free; a zero count leaves the price.
        ProductCatalog credits = new ProductCatalog(userData(subscription("free", false, false, 0), 2, 0, 1, 0), context);
        assertEquals("2 included", credits.getMasterM4a().displayPrice);
        assertEquals("€2.99", credits.getMasterMp3().displayPrice);
        assertEquals("1 included", credits.getMasterWav().displayPrice);
        assertEquals("€9.99", credits.getMasterHd().displayPrice);
        assertTrue(credits.isFree("wav"));

        // Pro with masters left includes the compressed formats outright, and shows its wav master
        // count for both wav and hd.
        ProductCatalog pro = new ProductCatalog(userData(subscription("pro", false, true, 3), 0, 0, 0, 0), context);
        assertEquals("included", pro.getMasterM4a().displayPrice);
        assertEquals("3 included", pro.getMasterWav().displayPrice);
        assertEquals("3 included", pro.getMasterHd().displayPrice);

        // Unlimited includes every format, even with mastersLeft false and no wav masters.
        ProductCatalog unlimited = new ProductCatalog(userData(subscription("unlimited", false, false, 0), 0, 0, 0, 0), context);
        assertEquals("included", unlimited.getMasterWav().displayPrice);
        assertEquals("included", unlimited.getMasterHd().displayPrice);
        assertTrue(unlimited.isFree("hd"));
    }

    @Test
    public void proWithoutMastersLeftPaysHalfForWavAndHd() throws Exception {
        // Pro with no masters left pays half for wav and hd. 6.99 / 2 shows as €3.5 and 9.99 / 2
        // as €5, without trailing zeros.
        ProductCatalog pro = new ProductCatalog(userData(subscription("pro", false, false, 0), 0, 0, 0, 0), context);
        assertEquals("€3.5", pro.getMasterWav().displayPrice);
        assertEquals("€5", pro.getMasterHd().displayPrice);
        assertFalse(pro.isFree("wav"));
        // Basic includes mp3 but gets no discount on wav.
        ProductCatalog basic = new ProductCatalog(userData(subscription("basic", false, false, 0), 0, 0, 0, 0), context);
        assertEquals("€6.99", basic.getMasterWav().displayPrice);
        assertEquals("included", basic.getMasterMp3().displayPrice);
    }
}
