/*
 * Holds one multiple-choice question with four options, its answer and an explanation.
 */
package com.sylanix.apps.tamil.tnpsc.models

class QuestionPaper (var question: String, var option1: String, var option2: String, var option3: String, var option4: String, var answer: String, var explanation: String) {
}
