package rows

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row holder of the TV home. */
abstract class TvHomeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(item: TvHomeItem)
}
