/*
 * Holds the editable settings of one game type: the type is fixed, and the rest start at defaults
 * (enabled, chance 100, missing percent 35, range 1 to 100, smart scramble on) and can be changed
 * through same-named setters. Some setters normalize their input, while the four lists are handed
 * out directly so callers fill and edit them in place.
 */
package me.norrerio.foChatGames.game;

import java.util.ArrayList;
import java.util.List;

public final class GameDefinition {
    private final GameType type;
    private String displayName;
    private boolean enabled;
    private int chance;
    private int missingPercent;
    private int minimum;
    private int maximum;
    /**
     * Not set in the constructor, so it starts false.
     */
    private boolean randomizedText;
    private boolean smartScramble;
    /**
     * Each list accessor returns this backing list itself, so changes made through it change the
     * definition.
     */
    private final List<String> wordLists = new ArrayList<>();
    private final List<String> operators = new ArrayList<>();
    private final List<TriviaQuestion> triviaQuestions = new ArrayList<>();
    private final List<Reward> rewards = new ArrayList<>();

    public GameDefinition(GameType type) {
        this.type = type;
        this.displayName = type.defaultDisplayName();
        this.enabled = true;
        this.chance = 100;
        this.missingPercent = 35;
        this.minimum = 1;
        this.maximum = 100;
        this.smartScramble = true;
    }

    public GameType type() {
        return type;
    }

    public String displayName() {
        return displayName;
    }

    public void displayName(String displayName) {
        // Null or blank names revert to the type's default, so "  " yields
        // type.defaultDisplayName().
        this.displayName = displayName == null || displayName.isBlank() ? type.defaultDisplayName() : displayName;
    }

    public boolean enabled() {
        return enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int chance() {
        return chance;
    }

    public void chance(int chance) {
        // Negative chances become 0, and there is no upper bound, so 250 is kept as 250.
        this.chance = Math.max(0, chance);
    }

    public int missingPercent() {
        return missingPercent;
    }

    public void missingPercent(int missingPercent) {
        // Clamped to 1..95, so 0 becomes 1 and 100 becomes 95.
        this.missingPercent = Math.max(1, Math.min(95, missingPercent));
    }

    public int minimum() {
        return minimum;
    }

    public void minimum(int minimum) {
        // Minimum and maximum are stored as given, with no clamping.
        this.minimum = minimum;
    }

    public int maximum() {
        return maximum;
    }

    public void maximum(int maximum) {
        this.maximum = maximum;
    }

    public boolean randomizedText() {
        return randomizedText;
    }

    public void randomizedText(boolean randomizedText) {
        this.randomizedText = randomizedText;
    }

    public boolean smartScramble() {
        return smartScramble;
    }

    public void smartScramble(boolean smartScramble) {
        this.smartScramble = smartScramble;
    }

    public List<String> wordLists() {
        return wordLists;
    }

    public List<String> operators() {
        return operators;
    }

    public List<TriviaQuestion> triviaQuestions() {
        return triviaQuestions;
    }

    public List<Reward> rewards() {
        return rewards;
    }
}
