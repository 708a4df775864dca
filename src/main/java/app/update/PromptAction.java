package app.update;

/** What a change of the download work means for the prompt. */
public enum PromptAction {
    SHOW_PROGRESS, RECOVER, IGNORE
}
