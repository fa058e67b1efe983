/*
 * Wraps a raw response map by removing its "challenge" entry and turning it into a skill
 * challenge; make returns null for a null map instead of building a response.
 */
package com.obvefen.core.reward.data;

import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.core.reward.data.skill.CoreSkillChallenge;

import java.util.Map;

public class CoreSkillResponse {
    public SkillChallenge challenge;

    public CoreSkillResponse(Map raw) {
        this.challenge = CoreSkillChallenge.make((Map) raw.remove("challenge"));

    }

    public SkillChallenge getChallenge() {
        return this.challenge;
    }

    public static CoreSkillResponse make(Map raw) {
        return (raw == null) ? null : new CoreSkillResponse(raw);
    }
}
