/*
 * Keeps one like-or-dislike reaction per message id, with an in-memory map implementation.
 * Toggling the reaction already stored clears it, so repeated toggles alternate between set and
 * cleared.
 */
package com.bellato.codexcontrol;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存对 Codex 回复的点赞和点踩状态。
 */
interface MessageFeedbackRepository {
    Reaction get(String messageId);
    Reaction toggle(String messageId, Reaction reaction);

    enum Reaction { NONE, LIKE, DISLIKE }

    /**
     * 不依赖 Android 上下文的内存实现。
     */
    final class InMemory implements MessageFeedbackRepository {
        private final Map<String, Reaction> reactions = new HashMap<>();
        @Override public synchronized Reaction get(String id) { Reaction reaction = reactions.get(id); return reaction == null ? Reaction.NONE : reaction; }
        @Override public synchronized Reaction toggle(String id, Reaction reaction) {
            if (id == null || id.length() == 0 || reaction == null || reaction == Reaction.NONE) return Reaction.NONE;
            // Toggling LIKE on an id already LIKE stores nothing and returns NONE, while toggling
            // DISLIKE on a LIKE id replaces it.
            if (get(id) == reaction) reaction = Reaction.NONE;
            if (reaction == Reaction.NONE) reactions.remove(id); else reactions.put(id, reaction);
            return reaction;
        }
    }
}
