package app.review.config

/**
 * How the results of an ID check are shown.
 */
class ResultsConfig
