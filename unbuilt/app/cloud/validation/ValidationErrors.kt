package app.cloud.validation

import parsing.ErrorReason
import parsing.ParsingError

object ValidationErrors {

    /**
     * Returns true if the error is caused by a missing variable, an invalid value or a type mismatch.
     */
    @JvmStatic
    fun isValidationError(error: ParsingError): Boolean {
        return isValidationErrorType(error)
    }


    /**
     * Any other reason, including a null reason, is not a validation error.
     */
    private fun isValidationErrorType(error: ParsingError): Boolean {
        return error.reason == ErrorReason.MISSING_VARIABLE || error.reason == ErrorReason.INVALID_VALUE || error.reason == ErrorReason.TYPE_MISMATCH
    }
}
