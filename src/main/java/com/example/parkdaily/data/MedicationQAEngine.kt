package com.example.parkdaily.data

/**
 * Converts a [MedicationEducation] into the [MedicationQAEngine.Knowledge] format
 * used by the medication question answering engine.
 */
fun MedicationEducation.asQAKnowledge(): MedicationQAEngine.Knowledge = MedicationQAEngine.Knowledge(
    title = title,
    substance = substance,
    classLabel = classLabel,
    usedFor = usedFor,
    commonSideEffects = commonSideEffects,
    watchSymptoms = watchSymptoms,
    tips = tips,
    mealAdvice = mealAdvice,
    timingAdvice = timingAdvice,
    interactionNotes = interactionNotes,
    disclaimer = disclaimer
)
