/*
 * Unchecked exception for migration failures, with or without a message.
 */
package migration

class MigrationException : RuntimeException {

    constructor() : super()

    constructor(message: String) : super(message)

}
