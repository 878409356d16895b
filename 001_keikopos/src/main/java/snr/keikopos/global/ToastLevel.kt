package snr.keikopos.global

/** Severity of a toast message; picks its colour. */
enum class ToastLevel { Success, Info, Warning, Danger }
