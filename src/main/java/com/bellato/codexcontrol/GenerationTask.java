/*
 * Captures the arguments for one generation batch so the work can be handed to anything that
 * accepts a Runnable. When run, it forwards them unchanged to the page's `runGenerationBatch`.
 */
package com.bellato.codexcontrol;

import java.util.List;

public final class GenerationTask implements Runnable {
    public final boolean produced;

    public final int index;

    public final EcomStudioPage page;

    public final int attempt;

    public final int total;

    public final String modelId;

    public final List<String> models;

    public final EcomStudioPrompt.Draft draft;

    public GenerationTask(EcomStudioPage page, int index, int total, List<String> models, boolean produced, int attempt, String modelId, EcomStudioPrompt.Draft draft) {
        this.page = page;
        this.index = index;
        this.total = total;
        this.models = models;
        this.produced = produced;
        this.attempt = attempt;
        this.modelId = modelId;
        this.draft = draft;
    }

    @Override
    public final void run() {
        // All fields are final, so every run of the same instance repeats the identical batch
        // call.
        this.page.runGenerationBatch(this.index, this.total, this.models, this.produced, this.attempt, this.modelId, this.draft);
    }
}
