/*
 * Holds one import-review row as Compose snapshot state: constructor parameters only seed the
 * mutable properties, while id and source stay fixed. Edits to these properties can recompose any
 * UI that reads them.
 */
package com.example.parkdaily.ui.meds

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.ParsedBMPMedication

/**
 * Per-row live state for the import-review screen: a draft the user can
 * edit (name / dose / times / include / resolved class) plus its own
 * lookup status.
 */
class BMPReviewRowState(
    val id: String,
    val source: ParsedBMPMedication,
    included: Boolean = true,
    name: String,
    dose: String,
    times: List<String>,
    lookupStatus: LookupState = LookupState.Idle,
    lookupSubstances: List<String> = emptyList(),
    catalogId: String? = null,
    drugClass: MedDrugClass? = null,
    resolvedForm: String? = null,
    stockText: String = "",
    resolvedPackUnit: String? = null
) {
/**
 * Idle, Loading and Failed carry no data; only Found carries a label.
 */
sealed class LookupState {
 object Idle : LookupState()
 object Loading : LookupState()
 data class Found(val label: String) : LookupState()
 object Failed : LookupState()
}
/**
 * Each property has its own mutableStateOf, so writing one notifies only readers of that property.
 */
var included by mutableStateOf(included)
var name by mutableStateOf(name)
var dose by mutableStateOf(dose)
var times by mutableStateOf(times)
var lookupStatus by mutableStateOf(lookupStatus)
var lookupSubstances by mutableStateOf(lookupSubstances)
var catalogId: String? by mutableStateOf(catalogId)
var drugClass: MedDrugClass? by mutableStateOf(drugClass)
var resolvedForm: String? by mutableStateOf(resolvedForm)
var stockText by mutableStateOf(stockText)
var resolvedPackUnit: String? by mutableStateOf(resolvedPackUnit)

/**
 * A row counts only when included and its trimmed name is non-empty; a name of two spaces trims to
 * "" and is excluded.
 */
val isImportable: Boolean get() = included && name.trim().isNotEmpty()
}
