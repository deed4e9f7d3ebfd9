// Stand-in of the game server's NPC combat evaluator (no AI here): the attack an NPC is carrying out, if any.
package com.hypixel.hytale.builtin.npccombatactionevaluator.evaluator;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class CombatActionEvaluator implements Component<EntityStore> {
    /**
     * Only clone assigns these fields, so both getters give null in this stub, whereas the game's
     * evaluator fills them in while its NPC attacks.
     */
    private volatile String currentAttack;
    private volatile String currentBasicAttack;

    public static ComponentType<EntityStore, CombatActionEvaluator> getComponentType() {
        return EntityStore.REGISTRY.getComponentType(CombatActionEvaluator.class);
    }

    public String getCurrentAttack() {
        return currentAttack;
    }

    public String getCurrentBasicAttack() {
        return currentBasicAttack;
    }

    @Override
    public Component<EntityStore> clone() {
        CombatActionEvaluator copy = new CombatActionEvaluator();
        copy.currentAttack = currentAttack;
        copy.currentBasicAttack = currentBasicAttack;
        return copy;
    }
}
