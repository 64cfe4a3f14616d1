/*
 * Marks one doctor message read and then refetches the whole list; any failure is swallowed, and
 * if marking fails, no refetch happens and messages keeps its value.
 */
package com.example.parkdaily.ui.clinic

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.data.fetchDoctorMessages
import com.example.parkdaily.data.markDoctorMessageRead

private suspend fun markReadAndRefresh(
    context: Context,
    message: ClinicAPI.DoctorMessage,
    messages: MutableState<List<ClinicAPI.DoctorMessage>>
) {
    runCatching {
        ClinicAPI.markDoctorMessageRead(context, message.id)
        messages.value = ClinicAPI.fetchDoctorMessages(context)
    }
}
