/*
 * Draws a bold white German label on a green background inside a Glance row; tapping it runs
 * TakeNextDoseAction through actionRunCallback.
 */
package com.example.parkdaily.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
private fun RowScope.NextDoseTakeButton() {
    Text(
        "✓ Jetzt einnehmen",
        modifier = GlanceModifier
            .background(ActionGreenColor)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clickable(actionRunCallback<TakeNextDoseAction>(actionParametersOf())),
        style = TextStyle(color = ColorProvider(Color.White), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    )
}
