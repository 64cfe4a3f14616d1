/*
 * Draws a multi-page A4 PDF report with Android's PdfDocument, writes it into a "reports" folder
 * under the app cache and returns that file. generate is the only entry point. It keeps one open
 * page, that page's canvas and a running text baseline y, then calls each drawing helper in turn
 * with the current canvas and y. After each helper it moves y down by the amount the helper
 * reports. Whenever y nears the bottom, the local newPage closes the page and opens the next one,
 * so the helpers never break pages themselves. The today curve, the multi-day ON/OFF chart and the
 * LEDD block are drawn as fixed blocks, while the text report is wrapped and paginated line by
 * line.
 */
package com.example.parkdaily.data

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Erzeugt einen PDF-Bericht direkt auf dem Gerät aus denselben lokalen Daten,
 * die [ExportService] verwendet.
 *
 * Aufbau (mehrseitig, A4):
 *   1. Titel
 *   2. Wirkungskurve des heutigen Tages (06:00–22:00)
 *   3. ON/OFF-Diagramm über den gewählten Zeitraum
 *   4. Geschätzte LEDD (Levodopa-Äquivalenzdosis) als eigener Abschnitt
 *   5. Textbericht aus [ExportService.buildReport]
 */
object PdfReportService {

    // A4 in PostScript-Punkten (72 dpi) — eine gängige Einheit für PdfDocument.
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    /**
     * MARGIN serves as the left x of every drawn item, the starting baseline on each page and the
     * bottom limit for the text report's page breaks.
     */
    private const val MARGIN = 40f

    /**
     * The IOException comes from writing the file. days selects the history range for both the
     * chart and the text report, and plans is passed only to ExportService.buildReport.
     */
    @Throws(IOException::class)
    fun generate(
        context: Context,
        days: Int,
        store: DataStore,
        plans: List<DayPlan>
    ): File {
        val doc = PdfDocument()
        var pageNumber = 1
        // page, canvas and y are vars because newPage replaces them. Every drawing call below
        // reads them afresh, so a canvas reference must not be held across a page break.
        var page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
        var canvas = page.canvas
        var y = MARGIN

        /** Beendet die aktuelle Seite und beginnt eine neue oben links. */
        fun newPage() {
            // The open page has to be finished before startPage is called again, since PdfDocument
            // allows only one open page at a time. Page numbers count up from 1.
            doc.finishPage(page)
            pageNumber++
            page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
            canvas = page.canvas
            y = MARGIN
        }

        // --- Titel ----------------------------------------------------------
        val titlePaint = Paint().apply {
            textSize = 18f; isFakeBoldText = true; color = Color.BLACK; isAntiAlias = true
        }
        canvas.drawText("ParkDaily — Tageswirkung & Bericht", MARGIN, y, titlePaint)
        // y is a text baseline, so advancing 26 points after an 18-point title leaves room for
        // descenders plus a gap.
        y += 26f

        val sectionTitlePaint = Paint().apply {
            textSize = 12f; isFakeBoldText = true; color = Color.BLACK; isAntiAlias = true
        }

        // --- Wirkungskurve des heutigen Tages (06:00–22:00) -----------------
        val todayKey = DailyPlanService.todayKey()
        val allFluctuations = store.allFluctuations()
        val todayFluctuations = allFluctuations.filter { it.dateKey == todayKey }
        // Only records with takenAt set are kept, and the later takenAt!! calls rely on this
        // filter.
        val takenRecords = store.intakeRecords().filter { it.takenAt != null }
        val doseTimesToday = takenRecords
            .filter { it.doseDateKey == todayKey }
            .map { it.takenAt!! }

        // A new page starts if fewer than 58 points remain, so a heading is not left alone at the
        // bottom.
        if (y > PAGE_HEIGHT - 58f) newPage()
        canvas.drawText("Wirkung heute (6–22 Uhr)", MARGIN, y, sectionTitlePaint)
        y += 18f
        // drawMobilityCurve returns a height, not a new y. The height is 20 when there are no
        // entries today and 116 when a curve is drawn.
        val mobilityHeight = drawMobilityCurve(
            canvas, MARGIN, y, PAGE_WIDTH - 2 * MARGIN, todayFluctuations, doseTimesToday
        )
        y += mobilityHeight + 20f

        // --- ON/OFF-Diagramm über den gewählten Zeitraum --------------------
        val dayKeys = ScoringService.history(days, store).map { it.id }
        val fluctuations = allFluctuations.filter { it.dateKey in dayKeys }
        // Taken-at timestamps are grouped per date key so each chart row can look up its dose
        // triangles. Days without doses are simply absent from the map.
        val dosesByDay = takenRecords
            .filter { it.doseDateKey in dayKeys }
            .groupBy { it.doseDateKey }
            .mapValues { (_, records) -> records.map { it.takenAt!! } }

        // With no fluctuation logs in range, the whole ON/OFF section, heading included, is
        // skipped.
        if (fluctuations.isNotEmpty()) {
            if (y > PAGE_HEIGHT - 58f) newPage()
            // The chart helper draws the section heading itself.
            val chartHeight = drawFluctuationChart(
                canvas, MARGIN, y, PAGE_WIDTH - 2 * MARGIN, dayKeys, fluctuations, dosesByDay
            )
            y += chartHeight + 20f
        }

        // --- Geschätzte LEDD ------------------------------------------------
        if (y > PAGE_HEIGHT - 120f) newPage()
        // Unlike the chart helpers, drawLeddSummary returns the new absolute y rather than a
        // height, which is why it is assigned instead of added.
        y = drawLeddSummary(canvas, MARGIN, y, LeddService.summary(store.medications()))
        y += 8f

        // --- Textbericht aus ExportService ----------------------------------
        val bodyPaint = Paint().apply { textSize = 10.5f; color = Color.DKGRAY; isAntiAlias = true }
        val boldBodyPaint = Paint().apply {
            textSize = 11.5f; isFakeBoldText = true; color = Color.BLACK; isAntiAlias = true
        }
        val lineHeight = 14f

        // The report text is split on newlines and drawn in order. Lines beginning with === are
        // treated as headings and set in the bold paint.
        val reportText = ExportService.buildReport(days, store, plans)
        for (rawLine in reportText.split("\n")) {
            // Checked before each raw line. A blank line only advances y by 0.6 × 14 = 8.4 points
            // and draws nothing.
            if (y > PAGE_HEIGHT - MARGIN) newPage()
            if (rawLine.isBlank()) {
                y += lineHeight * 0.6f
                continue
            }
            val isSectionHeading = rawLine.startsWith("===")
            val paint = if (isSectionHeading) boldBodyPaint else bodyPaint
            val wrapped = wrapText(rawLine, paint, PAGE_WIDTH - 2 * MARGIN)
            for (segment in wrapped) {
                // Checked again for each wrapped segment, because one long line can run past the
                // bottom margin partway through.
                if (y > PAGE_HEIGHT - MARGIN) newPage()
                canvas.drawText(segment, MARGIN, y, paint)
                y += lineHeight
            }
        }

        // The last page must be finished before writeTo, like every page before it.
        doc.finishPage(page)

        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
        // The file name holds only the date, so a second report on the same day overwrites the
        // earlier file.
        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
        val file = File(dir, "parkdaily-bericht-$stamp.pdf")
        // Closed in finally, so a failed write still releases the document and its pages.
        try {
            FileOutputStream(file).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        return file
    }

    /**
     * Trennt [text] an Wortgrenzen so, dass jede Zeile in [maxWidth] passt.
     */
    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        // Fast path: a line that already fits is returned as a single element without splitting.
        if (paint.measureText(text) <= maxWidth) return listOf(text)
        val words = text.split(" ")
        val lines = mutableListOf<String>()
        var current = StringBuilder()
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            // A word moves to a new line only when the current line already has text. A single
            // word wider than maxWidth therefore stays whole on its own line.
            if (paint.measureText(candidate) > maxWidth && current.isNotEmpty()) {
                lines += current.toString()
                current = StringBuilder(word)
            } else {
                current = StringBuilder(candidate)
            }
        }
        // Flushes the last line being built. Empty text never gets here because it fits in the
        // fast path.
        if (current.isNotEmpty()) lines += current.toString()
        return lines
    }

    // -------------------------------------------------------------------------
    // ON/OFF-Diagramm: eine Zeile je Tag, ON (grün) / OFF (orange) / Dyskinesie
    // (rot) an der Uhrzeit des Logs, Einnahmen als kleines Dreieck an ihrer
    // eigenen Uhrzeit. Rein Canvas/Paint, keine externe Bibliothek.
    // -------------------------------------------------------------------------

    private fun drawFluctuationChart(
        canvas: Canvas,
        x: Float,
        startY: Float,
        width: Float,
        dayKeys: List<String>,
        fluctuations: List<FluctuationLog>,
        dosesByDay: Map<String, List<Long>>
    ): Float {
        val onColor = Color.rgb(0x33, 0x8F, 0x61)
        val offColor = Color.rgb(0xDC, 0x8C, 0x2E)
        val dyskinesiaColor = Color.rgb(0xC7, 0x47, 0x47)
        val doseColor = Color.rgb(0x1A, 0x61, 0x57)
        val axisColor = Color.rgb(0x99, 0x99, 0x99)

        var y = startY
        val titlePaint = Paint().apply {
            textSize = 12f; isFakeBoldText = true; color = Color.BLACK; isAntiAlias = true
        }
        canvas.drawText("ON/OFF-Verlauf", x, y, titlePaint)
        y += 16f

        // Nur die jüngsten 10 Tage zeichnen.
        val chosenDays = fluctuations
            .groupBy { it.dateKey }
            .toList()
            .sortedByDescending { it.first }
            .take(10)

        val rowHeight = 20f
        val laneOffset = 40f
        val laneWidth = width - laneOffset

        val labelPaint = Paint().apply { textSize = 8.5f; color = axisColor; isAntiAlias = true }
        val axisPaint = Paint().apply { color = axisColor; strokeWidth = 1.5f }
        val dotPaint = Paint().apply { isAntiAlias = true }

        // Rows come from the logs themselves, grouped by dateKey, sorted with the highest key
        // first and cut to 10. A day in range that has doses but no logs therefore gets no row.
        for ((dayKey, logs) in chosenDays) {
            // Each row is 20 points tall, and its axis, dots and triangles are all placed relative
            // to the row's vertical centre.
            val rowCenterY = y + rowHeight / 2f
            // Only the last five characters of the date key are used as the row label.
            canvas.drawText(dayKey.takeLast(5), x, rowCenterY + 3f, labelPaint)
            canvas.drawLine(x + laneOffset, rowCenterY, x + laneOffset + laneWidth, rowCenterY, axisPaint)

            // Einnahmen als kleines Dreieck über der Zeile.
            for (timestamp in dosesByDay[dayKey].orEmpty()) {
                // The triangle points down, with its tip 3 points above the axis and its base 10
                // points above, at the dose's time of day.
                val frac = hourFraction(timestamp)
                val cx = x + laneOffset + frac * laneWidth
                dotPaint.color = doseColor
                val triangle = Path().apply {
                    moveTo(cx, rowCenterY - 3f)
                    lineTo(cx - 3f, rowCenterY - 10f)
                    lineTo(cx + 3f, rowCenterY - 10f)
                    close()
                }
                canvas.drawPath(triangle, dotPaint)
            }

            // ON/OFF/Dyskinesie-Punkte.
            for (log in logs) {
                val frac = hourFraction(log.timestamp)
                val cx = x + laneOffset + frac * laneWidth
                dotPaint.color = when (log.state) {
                    FluctuationState.ON -> onColor
                    FluctuationState.OFF -> offColor
                    FluctuationState.DYSKINESIA -> dyskinesiaColor
                }
                // The radius grows with severity clamped to 0–5, from 3 points up to 3 + 0.6 × 5 =
                // 6 points.
                canvas.drawCircle(cx, rowCenterY, 3f + 0.6f * log.severity.coerceIn(0, 5), dotPaint)
            }
            y += rowHeight
        }

        // Stundenachse.
        for (hour in listOf(0, 6, 12, 18, 24)) {
            // Labels are spread over the full 24-hour lane, so 12 sits at the midpoint and 24 at
            // the lane's right end.
            val lx = x + laneOffset + (hour / 24f) * laneWidth
            canvas.drawText(hour.toString(), lx, y + 10f, labelPaint)
        }
        y += 16f

        // Legende.
        val legendPaint = Paint().apply { textSize = 8.5f; color = Color.DKGRAY; isAntiAlias = true }
        var legendX = x
        for ((label, color) in listOf(
            "Einnahme" to doseColor,
            "ON" to onColor,
            "OFF" to offColor,
            "Dyskinesie" to dyskinesiaColor
        )) {
            dotPaint.color = color
            canvas.drawCircle(legendX + 4f, y, 4f, dotPaint)
            canvas.drawText(label, legendX + 12f, y + 3f, legendPaint)
            // Each entry advances by its text width plus 34 points, since the text itself starts
            // 12 points after the entry's x.
            legendX += legendPaint.measureText(label) + 20f + 14f
        }
        y += 14f

        // Returns the height used: 16 for the title, 20 per row, 16 for the hour labels and 14 for
        // the legend. For example, 3 days give 16 + 60 + 16 + 14 = 106.
        return y - startY
    }

    /** Position eines Zeitstempels als Bruchteil des Tages (0f–1f). */
    private fun hourFraction(timestamp: Long): Float {
        // Uses the default time zone and ignores seconds. For example, 18:30 gives 1110 / 1440 ≈
        // 0.77.
        val cal = Calendar.getInstance().apply { timeInMillis = timestamp }
        val minutesIntoDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return (minutesIntoDay / (24f * 60f)).coerceIn(0f, 1f)
    }

    // -------------------------------------------------------------------------
    // Wirkungskurve: Mobilitäts-Score 1–3 über 06:00–22:00 des heutigen Tages,
    // Einnahmen als vertikale Marker, roter Ring wo eine Dyskinesie angegeben
    // wurde.
    // -------------------------------------------------------------------------

    private const val CURVE_START_HOUR = 6
    private const val CURVE_END_HOUR = 22
    /**
     * The window spans 960 minutes, from 06:00 to 22:00.
     */
    private const val CURVE_MINUTES = (CURVE_END_HOUR - CURVE_START_HOUR) * 60

    /**
     * Zeichnet die Mobilitätskurve und gibt die benötigte Höhe inklusive der
     * Tageszeit-Beschriftung darunter zurück.
     */
    private fun drawMobilityCurve(
        canvas: Canvas,
        x: Float,
        startY: Float,
        width: Float,
        entries: List<FluctuationLog>,
        doseTimes: List<Long>
    ): Float {
        // Nur Einträge zwischen 06:00 und 22:59, nach Uhrzeit sortiert.
        val points = entries
            .filter { inCurveWindow(it.timestamp) }
            .sortedBy { it.timestamp }

        val labelPaint = Paint().apply {
            textSize = 9f; color = Color.DKGRAY; isAntiAlias = true
        }

        // With no logs in the window, only a note is drawn and 20 is returned, so that day's doses
        // are not plotted either.
        if (points.isEmpty()) {
            val noDataText = "Noch keine Einträge für heute."
            canvas.drawText(noDataText, x, startY + 12f, labelPaint)
            return 20f
        }

        val chartHeight = 100f
        val leftAxisWidth = 24f
        val plotX = x + leftAxisWidth
        val plotWidth = width - leftAxisWidth

        val colorActivation = Color.rgb(0x33, 0x8F, 0x61) // Gut (3)
        val colorWearingOff = Color.rgb(0xDC, 0x8C, 0x2E) // Mittel (2)
        val colorDyskinesia = Color.rgb(0xC7, 0x47, 0x47) // Schlecht (1) / Dyskinesie-Marker
        val axisColor = Color.rgb(0xCC, 0xCC, 0xCC)
        val lineColor = Color.rgb(0x1A, 0x61, 0x57)
        val doseColor = Color.rgb(0x1A, 0x61, 0x57)

        val gridPaint = Paint().apply { color = axisColor; strokeWidth = 1f }
        val linePaint = Paint().apply {
            color = lineColor; strokeWidth = 2.5f; style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND; isAntiAlias = true
        }
        val dotPaint = Paint().apply { isAntiAlias = true }

        // Score 3 (gut) oben, Score 1 (schlecht) unten, je ein gleich hohes Band.
        fun yFor(score: Int): Float {
            val bandHeight = chartHeight / 3f
            // Each band is about 33.3 points and every score sits at its band's centre: score 3
            // lands at startY + 16.7 and score 1 at startY + 83.3.
            return startY + chartHeight - (score - 0.5f) * bandHeight
        }

        // Gitterlinie je Score-Stufe.
        for (level in 1..3) {
            canvas.drawLine(plotX, yFor(level), plotX + plotWidth, yFor(level), gridPaint)
        }
        for ((level, label) in listOf(3 to "Gut", 2 to "Mittel", 1 to "Schlecht")) {
            canvas.drawText(label, x, yFor(level) + 3f, labelPaint)
        }

        // Einnahme-Marker innerhalb der Kurve (vertikale Linien).
        val doseTimesInWindow = doseTimes.filter { inCurveWindow(it) }
        for (doseTime in doseTimesInWindow) {
            val frac = curveHourFraction(doseTime)
            val dx = plotX + frac * plotWidth
            dotPaint.color = doseColor
            // Alpha is set after the colour because setting the colour also replaces alpha. It is
            // restored to 255 because the dots later share this paint.
            dotPaint.alpha = 90
            canvas.drawLine(dx, startY, dx, startY + chartHeight, dotPaint)
            dotPaint.alpha = 255
        }

        // Kurvenlinie durch alle Score-Punkte des Tages.
        val path = Path()
        // Points are sorted by time, so the path runs left to right. The first point starts it
        // with moveTo.
        points.forEachIndexed { index, log ->
            val frac = curveHourFraction(log.timestamp)
            val px = plotX + frac * plotWidth
            val py = yFor(log.mobilityValue)
            if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        canvas.drawPath(path, linePaint)

        // Score-Punkte in einzelnen Farben, Dyskinesie als zusätzlicher Ring.
        for (log in points) {
            val frac = curveHourFraction(log.timestamp)
            val px = plotX + frac * plotWidth
            val py = yFor(log.mobilityValue)
            // Any value other than 3 or 2 gets the same red as the dyskinesia ring.
            dotPaint.color = when (log.mobilityValue) {
                3 -> colorActivation
                2 -> colorWearingOff
                else -> colorDyskinesia
            }
            canvas.drawCircle(px, py, 4f, dotPaint)
            if (log.hasDyskinesia) {
                // Hohler Ring in Dyskinesie-Farbe als direkte Kennzeichnung.
                val ringPaint = Paint().apply {
                    color = colorDyskinesia; style = Paint.Style.STROKE; strokeWidth = 1.5f; isAntiAlias = true
                }
                canvas.drawCircle(px, py, 7f, ringPaint)
            }
        }

        // Zeitachse im Abstand von vier Stunden.
        val axisTimeY = startY + chartHeight + 12f
        for (hour in listOf(6, 10, 14, 18, 22)) {
            // The hour offset divided by the window's minutes, times 60, is a fraction of the
            // 16-hour span. For example, hour 10 gives 4 / 960 × 60 = 0.25.
            val hourFrac = ((hour - CURVE_START_HOUR).toFloat() / CURVE_MINUTES.toFloat()) * 60f
            val axisX = plotX + hourFrac * plotWidth
            canvas.drawText(hour.toString(), axisX, axisTimeY, labelPaint)
        }

        // Returns 116: 100 for the chart, 12 down to the label baseline and 4 below it.
        return (axisTimeY + 4f) - startY
    }

    private fun inCurveWindow(timestamp: Long): Boolean {
        val cal = Calendar.getInstance().apply { timeInMillis = timestamp }
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        // Accepts hours 6 through 22 inclusive, so entries from 22:00 to 22:59 are kept;
        // curveHourFraction then clamps them to the right edge.
        return hour in CURVE_START_HOUR until CURVE_END_HOUR + 1
    }

    private fun curveHourFraction(timestamp: Long): Float {
        val cal = Calendar.getInstance().apply { timeInMillis = timestamp }
        // For example, 14:30 gives 870 − 360 = 510 minutes, and 510 / 960 ≈ 0.53 of the plot
        // width.
        val minutesIntoCurve = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) - CURVE_START_HOUR * 60
        return (minutesIntoCurve.toFloat() / CURVE_MINUTES).coerceIn(0f, 1f)
    }

    // -------------------------------------------------------------------------
    // Geschätzte LEDD-Zusammenfassung (eigener Abschnitt im PDF-Bericht).
    // -------------------------------------------------------------------------

    private fun drawLeddSummary(
        canvas: Canvas,
        x: Float,
        startY: Float,
        summary: LeddService.Summary
    ): Float {
        var y = startY
        val titlePaint = Paint().apply {
            textSize = 12f; isFakeBoldText = true; color = Color.BLACK; isAntiAlias = true
        }
        val bodyPaint = Paint().apply { textSize = 10f; color = Color.DKGRAY; isAntiAlias = true }

        canvas.drawText("Geschätzte LEDD (Levodopa-Äquivalenzdosis)", x, y, titlePaint)
        y += 16f

        // Without a calculated total, neither the mg value nor the intensity label is shown.
        val totalLine = if (summary.hasCalculated) {
            "Gesamt: ${summary.formattedTotal} mg/Tag · Therapie-Intensität: ${summary.intensity.label}"
        } else {
            "Gesamt: nicht berechenbar (nur Freitext-Medikamente ohne Dosisangabe)"
        }
        canvas.drawText(totalLine, x, y, bodyPaint)
        y += 14f

        if (summary.unscoredCount > 0) {
            // The "e" suffix forms the German plural for every count other than one.
            val unscoredPlural = if (summary.unscoredCount == 1) "" else "e"
            canvas.drawText(
                "${summary.unscoredCount} Freitext-Medikament$unscoredPlural ohne berechenbare Dosis nicht enthalten.",
                x, y, bodyPaint
            )
            y += 14f
        }

        canvas.drawText("Schätzung nach üblichen LEDD-Äquivalenzen — ersetzt keine ärztliche Einschätzung.", x, y, bodyPaint)
        // Leaves a 20-point gap, then returns the absolute baseline for whatever follows.
        y += 20f
        return y
    }

}
