package toolbox

/**
 * Receives the notifications an object sends to the observers registered with it: [sender] is
 * the object, [message] says what happened and [data] carries the details, if any.
 */
interface Observer<Sender, Message, Data> {
    fun onEvent(sender: Sender, message: Message, data: Data)
}
