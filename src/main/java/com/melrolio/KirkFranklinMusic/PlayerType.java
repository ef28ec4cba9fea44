package com.melrolio.KirkFranklinMusic;

/** How audio is played; its ordinal travels as the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
