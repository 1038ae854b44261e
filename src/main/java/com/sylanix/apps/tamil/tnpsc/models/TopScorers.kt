package com.sylanix.apps.tamil.tnpsc.models

/**
 * All three fields are mutable strings, so the score is not numeric.
 */
public class TopScorers(var topScorerName: String, var topScorerLocation: String, var topScorerScore: String) {
}
