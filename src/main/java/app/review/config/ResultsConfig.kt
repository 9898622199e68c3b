package app.review.config

/**
 * How the results of an ID check are shown: whether the SDK shows its own results screen.
 */
class ResultsConfig(val showResultsScreen: Boolean = true)
