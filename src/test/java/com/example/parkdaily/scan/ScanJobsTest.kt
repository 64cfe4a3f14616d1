/*
 * Drives the medication scanning flows of MainActivity end to end under Robolectric: a PZN from a
 * photographed barcode or typed in, a medication plan imported from a DataMatrix picture, and name
 * and dose read from a photo of a pack. The outer rule stores a completed profile and grants the
 * camera permission before the compose rule launches the activity. Pictures are built in the test,
 * as ZXing barcodes or text drawn on a canvas. Each is delivered as the result of the activity the
 * app just started for a result: a bitmap extra for the camera, or a content Uri registered with
 * the shadow resolver for the gallery. Assertions then poll both the UI text and what DataStore
 * has persisted.
 */
package com.example.parkdaily.scan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.UserProfile
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The scanning jobs through the running app; camera and gallery answer with pictures made here. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanJobsTest {
    /**
     * A getter, so every use resolves the application of the test that is running.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Not annotated as a rule itself; it runs only inside the RuleChain below.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The outer resource runs before the compose rule, so MainActivity starts with the profile
     * already complete and CAMERA already granted. In the other order the activity would launch
     * before either exists.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            DataStore(app).saveProfile(UserProfile(completedProfile = true))
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        }
    }).around(rule)

    /**
     * A getter, so each assertion builds a DataStore over the current application.
     */
    private val store get() = DataStore(app)

    private fun click(text: String) {
        // filterToOne fails the test when no clickable node or several clickable nodes carry the
        // text, so plain labels with the same words are ignored.
        val node = rule.onAllNodesWithText(text).filterToOne(hasClickAction())
        // Scrolling is only attempted; its failure is swallowed so nodes outside a scrollable
        // container can still be clicked.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /**
     * Waits up to 30 seconds for any node to show the text, or only to contain it when substring
     * is true. It checks existence, not visibility.
     */
    private fun await(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openMedsTab() {
        // Takes the first node with the label and does not require a click action, unlike click().
        rule.onAllNodesWithText("Meds").onFirst().performClick()
        rule.waitForIdle()
    }

    /** A picture of a barcode (white margin, one pixel per ZXing bit). */
    private fun barcode(text: String, format: BarcodeFormat, w: Int, h: Int): Bitmap {
        // The bitmap size follows the matrix's own width and height, not w and h directly.
        val m = MultiFormatWriter().encode(text, format, w, h)
        // A 40-pixel white border around the code, so the symbol does not touch the picture's
        // edge.
        val pad = 40
        // Pixels are filled row by row over the padded size. With a 500-wide matrix the row is 580
        // wide, so i = 580 gives x = -40 and y = -39, which is white padding.
        val px = IntArray((m.width + 2 * pad) * (m.height + 2 * pad)) { i ->
            val x = i % (m.width + 2 * pad) - pad
            val y = i / (m.width + 2 * pad) - pad
            if (x in 0 until m.width && y in 0 until m.height && m[x, y]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(px, m.width + 2 * pad, m.height + 2 * pad, Bitmap.Config.ARGB_8888)
    }

    /**
     * Height is 140 per line plus 60, and baselines sit at 130 + 140·i. Two lines give a 900×340
     * picture with baselines at 130 and 270; no lines give a plain white 900×60 picture.
     */
    private fun textPicture(vararg lines: String): Bitmap = Bitmap.createBitmap(900, 140 * lines.size + 60, Bitmap.Config.ARGB_8888).also {
        val canvas = Canvas(it)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 80f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 130f + 140f * i, paint) }
    }

    /** The camera host app (TakePicturePreview) answers the last request with [picture]. */
    private fun answerCamera(picture: Bitmap) {
        val shadow = shadowOf(rule.activity)
        // Needs a preceding click that started the camera request, because its intent is what gets
        // answered. The bitmap goes under the "data" extra, where TakePicturePreview reads its
        // result.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        rule.waitForIdle()
    }

    /** The gallery host app (GetContent) answers the last request with a content Uri of [picture] as PNG. */
    private fun answerGallery(picture: Bitmap) {
        val uri = Uri.parse("content://gallery.test/picture.png")
        // PNG is lossless, so the quality argument does not change the bytes.
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // When the app opens this Uri it reads these bytes. A ByteArrayInputStream can be read
        // only once, so every call registers a fresh one.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        val shadow = shadowOf(rule.activity)
        // GetContent's result is the Uri carried as the intent's data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /**
     * Picks once daily on the frequency step and accepts the summary. The first test expects this
     * choice to store the single time 08:00.
     */
    private fun finishWizardOncePerDay() {
        await("Wie oft nimmst du dieses Medikament täglich?")
        click("1× täglich")
        click("Zur Zusammenfassung")
        click("Übernehmen")
    }

    @Test fun pznFromPackPhotoOrTyped_isSavedWithTimesAndListed() {
        openMedsTab()
        click("PZN eingeben")
        click("Barcode fotografieren")
        answerCamera(barcode("-02157361", BarcodeFormat.CODE_39, 500, 160))
        finishWizardOncePerDay()
        // Saving happens after the click returns, so the test polls the store rather than reading
        // it at once.
        rule.waitUntil(30_000) { store.medications().size == 1 }
        val madopar = store.medications().single()
        assertEquals("levodopa_benserazid", madopar.catalogId)
        assertEquals(listOf("08:00"), madopar.times)
        assertEquals(true, madopar.isLevodopa)
        await("Madopar", substring = true)

        click("PZN eingeben")
        // The PZN field is found as the editable node showing "PZN".
        rule.onNode(hasSetTextAction() and hasText("PZN")).performTextInput("97220033")
        click("Nachschlagen")
        finishWizardOncePerDay()
        rule.waitUntil(30_000) { store.medications().size == 2 }
        // Selects the record whose id differs from the first, so the order in which the store
        // lists medications does not matter.
        assertEquals("pramipexol", store.medications().single { it.id != madopar.id }.catalogId)
        await("Sifrol", substring = true)
    }

    /**
     * Three failures, each with its own message: a typed code missing from the catalog, a barcode
     * whose content is no PZN, and a picture with no barcode at all. Nothing is saved in any of
     * them.
     */
    @Test fun pznScan_unknownShortOrMissingCode_showsItsMessage() {
        openMedsTab()
        click("PZN eingeben")
        rule.onNode(hasSetTextAction() and hasText("PZN")).performTextInput("12345678")
        click("Nachschlagen")
        await("PZN 12345678 nicht im Parkinson-Katalog gefunden.")

        click("Barcode fotografieren")
        answerCamera(barcode("PZN 123", BarcodeFormat.CODE_128, 400, 140))
        await("Kein gültiger PZN-Code erkannt.")

        click("Barcode fotografieren")
        answerCamera(textPicture())
        await("Kein Barcode erkannt — bitte erneut fotografieren oder manuell eingeben.")
        assertEquals(0, store.medications().size)
    }

    @Test fun planScan_reviewShowsRows_andImportsTheChosenOnes() {
        // A plan with two entries, one with a PZN and an active ingredient and one given only as
        // free text, encoded as a DataMatrix symbol.
        val plan = """<MP v="026" U="1" l="de-DE"><P g="Erika" f="Mustermann" b="19520304"/><S>""" +
            """<M p="02157361" m="1" v="1"><W w="Levodopa" s="100 mg"/></M>""" +
            """<M a="Ropinirol 2 mg" h="1"/></S></MP>"""
        openMedsTab()
        click("Plan scannen")
        click("Aus Galerie wählen")
        answerGallery(barcode(plan, BarcodeFormat.DATA_MATRIX, 400, 400))
        await("Plan für: Erika Mustermann")
        await("Gefunden: Madopar 125 mg T Tabletten")
        // Tapping the second toggleable node leaves one entry selected, as the later import count
        // confirms.
        rule.onAllNodes(isToggleable())[1].apply { performScrollTo() }.performClick()
        // A quick second tap doesn't import the plan twice.
        rule.onAllNodesWithText("Importieren").filterToOne(hasClickAction()).performTouchInput { click(); click() }
        await("1 Medikament importiert")
        click("OK")
        rule.waitUntil(30_000) { store.medications().size == 1 }
        // Name and dose come from the plan entry's ingredient element, while the catalog id and
        // Levodopa flag come from the match on its PZN.
        val med = store.medications().single()
        assertEquals("Levodopa", med.name)
        assertEquals("100 mg", med.dose)
        assertEquals(listOf("08:00", "18:00"), med.times)
        assertEquals("levodopa_benserazid", med.catalogId)
        assertEquals(100, med.stockUnits)
        assertEquals(true, med.isLevodopa)
    }

    @Test fun planScan_codeThatIsNoPlan_showsTheParserError() {
        openMedsTab()
        click("Plan scannen")
        click("Plan fotografieren")
        answerCamera(barcode("https://example.org", BarcodeFormat.DATA_MATRIX, 300, 300))
        // A DataMatrix symbol that holds a URL instead of a plan must surface the plan parser's
        // error text.
        await("Kein gültiger BMP-Medikationsplan Format")
    }

    @Test fun photoOfPack_suggestsNameAndDoseInTheForm() {
        openMedsTab()
        click("Medikament eintragen")
        click("Foto scannen")
        click("Kamera")
        answerCamera(textPicture("Madopar", "125 mg"))
        // Reading text from the photo gets twice the wait used elsewhere. The form's fields are
        // found by being editable and holding the recognised text.
        rule.waitUntil(60_000) {
            rule.onAllNodes(hasSetTextAction() and hasText("Madopar")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasSetTextAction() and hasText("125 mg")).assertExists()
    }
}
