package com.obvaria.sbt_integration.model

import java.io.Serializable

/**
 * An answer of a survey; only the element type of FeedbackChannelActivity.answers.
 */
class Answer : Serializable
