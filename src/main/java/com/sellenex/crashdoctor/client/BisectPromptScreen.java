/*
 * Runs the user's side of a bisect session as a prompt screen. While the session is unfinished, it
 * asks whether the problem still happened this round and offers yes, no and cancel. Once the
 * session is finished, it lists the culprit entries and offers a finish button. Each answer is
 * recorded in the session before the next screen opens. The parent screen is passed along at every
 * step, so finishing, cancelling or dismissing the restart notice returns to it.
 */
package com.sellenex.crashdoctor.client;

import com.sellenex.crashdoctor.bisect.BisectSession;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5489;

/** 二分法交互界面，提示用户在每一轮重启后反馈问题是否仍然出现。 */
public final class BisectPromptScreen extends class_437 {
    private final class_437 parent;
    private final BisectSession session;
    /**
     * A placeholder label that method_25426 replaces each time it builds the buttons.
     */
    private class_5489 label = class_5489.field_26528;

    public BisectPromptScreen(class_437 parent, BisectSession session) {
        super(class_2561.method_43471("screen.crash_doctor.bisect.title"));
        this.parent = parent;
        this.session = session;
    }

    @Override
    protected void method_25426() {
        int centerX = field_22789 / 2;
        int y = field_22790 / 2 + 10;
        if (session.isFinished()) {
            // Joins the culprits' display names with commas, so entries A and B read "A, B".
            String culprits = String.join(", ", session.culprits().stream().map(BisectSession.Entry::displayName).toList());
            // The wrap width leaves a 40-pixel margin on each side.
            label = class_5489.method_30890(field_22793, class_2561.method_43469("screen.crash_doctor.bisect.result", culprits), field_22789 - 80);
            method_37063(class_4185.method_46430(class_2561.method_43471("screen.crash_doctor.bisect.finish"), button -> {
                session.finish();
                field_22787.method_1507(parent);
            }).method_46434(centerX - 100, y, 200, 20).method_46431());
            // Returning here leaves the finish button as the only control on the result view.
            return;
        }
        label = class_5489.method_30890(field_22793, class_2561.method_43469("screen.crash_doctor.bisect.question", session.round(), session.disabledNow().size()), field_22789 - 80);
        // Each button is 148 wide, at centerX-152 and centerX+4, which leaves an 8-pixel gap at
        // the centre.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.crash_doctor.bisect.yes"), button -> answer(true)).method_46434(centerX - 152, y, 148, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.crash_doctor.bisect.no"), button -> answer(false)).method_46434(centerX + 4, y, 148, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.crash_doctor.bisect.cancel"), button -> {
            session.cancelAndRestore();
            field_22787.method_1507(parent);
        }).method_46434(centerX - 100, y + 24, 200, 20).method_46431());
    }

    private void answer(boolean problemStillHappened) {
        session.recordAnswer(problemStillHappened);
        // The answer is recorded first, so isFinished reflects it. A finished session reopens this
        // screen, which rebuilds in result mode; otherwise the notice shows the round read after
        // recording.
        if (session.isFinished()) field_22787.method_1507(new BisectPromptScreen(parent, session));
        else field_22787.method_1507(new RestartNoticeScreen(parent, session.round()));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // The title is drawn 60 pixels above centre and the label 40 above, so the label sits
        // below the title.
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 60, 0xFFFFFF);
        label.method_30888(graphics, field_22789 / 2, field_22790 / 2 - 40);
    }

    /** 提示用户重启游戏以进入下一轮。 */
    static final class RestartNoticeScreen extends class_437 {
        private final class_437 parent;
        private final int nextRound;

        RestartNoticeScreen(class_437 parent, int nextRound) {
            super(class_2561.method_43471("screen.crash_doctor.bisect.title"));
            this.parent = parent;
            this.nextRound = nextRound;
        }
        @Override protected void method_25426() {
            // The button only returns to the parent and leaves the session untouched.
            method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> field_22787.method_1507(parent))
                    .method_46434(field_22789 / 2 - 100, field_22790 / 2 + 10, 200, 20).method_46431());
        }
        @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            method_25420(graphics);
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            graphics.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 40, 0xFFFFFF);
            // Inserts nextRound into the translated notice, drawn in a dimmer grey beneath the
            // title.
            graphics.method_27534(field_22793, class_2561.method_43469("screen.crash_doctor.bisect.restart_notice", nextRound), field_22789 / 2, field_22790 / 2 - 20, 0xDDDDDD);
        }
    }
}
