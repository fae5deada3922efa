package reactive

import flipboard.model.ConfigEdition

/** The outcome of an edition change: the edition now in use, or null for the system default. */
class EditionResult(val edition: ConfigEdition?)
