/*
 * RuntimeException subclass that exposes its non-null constructor string as the message.
 */
package app.crash

class ImqaException(override val message: String) : RuntimeException() {

}
