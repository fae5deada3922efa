package magazines

import flipboard.model.Magazine

/** A row of a magazine list. */
sealed class MagazineListItem {
    class MagazineItem(val magazine: Magazine) : MagazineListItem()
}
