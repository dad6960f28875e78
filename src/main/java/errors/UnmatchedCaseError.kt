/*
 * Runtime error for an unhandled pair of case values; (2, 5) gives "Unmatched case (2, 5)".
 */
package errors

class UnmatchedCaseError(a: Int, b: Int) : RuntimeException("Unmatched case ($a, $b)")
