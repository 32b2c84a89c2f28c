/*
 * Captures one suite index, its plan list and a from/to range so the page's `runSuitePlan` can be
 * invoked later through any Runnable-based scheduler.
 */
package com.bellato.codexcontrol;

import java.util.List;

public final class RunSuitePlansTask implements Runnable {
    public final int suiteIndex;

    public final EcomStudioPage page;

    public final List<EcomStudioSuite.Plan> plans;

    public final int from;

    public final int to;

    public RunSuitePlansTask(EcomStudioPage page, int suiteIndex, List<EcomStudioSuite.Plan> plans, int from, int to) {
        this.page = page;
        this.suiteIndex = suiteIndex;
        this.plans = plans;
        this.from = from;
        this.to = to;
    }

    @Override
    public final void run() {
        this.page.runSuitePlan(this.suiteIndex, this.plans, this.from, this.to);
    }
}
