package flipboard.model.ads

/** The size an ad item renders at; 1x1 marks a full-bleed unit. */
class AdSize(var width: Int = 0, var height: Int = 0)
