package com.example.parkdaily.data

/** Ein Rotigotin-Pflasterwechsel ist ein Eintrag im Pflasterstellen-Protokoll. */
typealias RotigotinePatchChangeItem = PatchSiteLog
