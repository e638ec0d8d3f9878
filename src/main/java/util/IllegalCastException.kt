package util

/**
 * Thrown when illegal cast operations tried to execute.
 */
class IllegalCastException(detailMessage: String?) : ClassCastException(detailMessage)
