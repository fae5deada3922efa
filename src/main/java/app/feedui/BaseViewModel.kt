package app.feedui

import androidx.lifecycle.ViewModel

/**
 * Base of the screens' ViewModels: state that must outlive configuration changes of the
 * activity that created it (see FlipboardActivity.createViewModel).
 */
abstract class BaseViewModel : ViewModel()
