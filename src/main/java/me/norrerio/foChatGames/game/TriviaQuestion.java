/*
 * Pairs a trivia question with its expected answer.
 */
package me.norrerio.foChatGames.game;

public record TriviaQuestion(String question, String answer) {
}
