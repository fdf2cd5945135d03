package com.briteria.dapp.ui.components

/**
 * The five top-level destinations of the app, each with its display label.
 */
enum class DappTab(val label: String) {
    /**
     * Home's label is "dapp." rather than its entry name; the other labels match their names.
     */
    Home("dapp."),
    Roster("Roster"),
    Store("Store"),
    Trade("Trade"),
    You("You"),
}
