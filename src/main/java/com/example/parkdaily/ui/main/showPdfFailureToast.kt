/*
 * Shows a short toast saying the PDF report could not be created.
 */
package com.example.parkdaily.ui.main

import android.content.Context
import android.widget.Toast

fun showPdfFailureToast(context: Context) {
    Toast.makeText(context, "PDF konnte nicht erstellt werden", Toast.LENGTH_SHORT).show()
}
