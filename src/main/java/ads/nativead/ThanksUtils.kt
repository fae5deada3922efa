/*
 * Treats section ids starting with thanks or auth/thanks as Thanks sections.
 */
package ads.nativead

import flipboard.service.Section

fun Section.isThanksSection() = sectionId.isThanksPath()
fun String.isThanksPath() = startsWith("thanks") || startsWith("auth/thanks")
