/*
 * Interprets a bytecode animation script read from the ACT.bin asset, one CardRecord per call.
 * load must run before run, and because the script array is static, every player reads the script
 * loaded last. Each record picks a sequence by its sortKey and value. run executes ops until one
 * ends the step, an unknown op appears or a wait is pending, and it writes the image, frame, flip,
 * shift and state fields. run returns false only when the pair has no sequence; otherwise it
 * returns true, even after a caught exception.
 */
package com.dalrevan.ShangHaiCard13Lite;

import com.melrovo.GestureEngine;

class ScriptPlayer {

    static byte[] script;
    GestureEngine resources;

    int state = 1;

    void load(GestureEngine loader) {
        resources = loader;

        script = null;

        script = resources.readAsset("ACT.bin");

        state = 1;
    }

    /**
     * Zeroes every field the interpreter uses, including scriptStart, so the next run looks the
     * sequence up again.
     */
    void reset(CardRecord animState) {
        animState.sortKey = 0;
        animState.value = 0;
        animState.count = 0;
        animState.state = 0;
        animState.imageId = 0;
        animState.flagByte = 0;
        animState.frame = 0;
        animState.flip = 0;
        animState.shiftX = 0;
        animState.shiftY = 0;
        animState.waitReload = 0;
        animState.waitCount = 0;
        animState.frameWidth = 0;
        animState.frameHeight = 0;
        animState.lastSortKey = 0;
        animState.lastValue = 0;
        animState.scriptStart = 0;
        animState.scriptPos = 0;
    }

    boolean run(CardRecord animState) {

        try {
            boolean result = false;
            int running = 1;
            byte[] data = script;
            // lastSortKey and lastValue remember the last sortKey and value. A change clears all
            // state, so the new sequence starts at its first op.
            if (animState.sortKey != animState.lastSortKey || animState.value != animState.lastValue) {
                int animType = animState.sortKey;
                int animValue = animState.value;
                reset(animState);
                animState.sortKey = animType;
                animState.value = animValue;
            }

            animState.lastSortKey = animState.sortKey;
            animState.lastValue = animState.value;
            if (animState.scriptStart == 0) {

                // The script opens with a count N at byte 0 and an N-entry table of shorts. Adding
                // the sortKey's entry to 2N + 2 gives the start of that key's value table.
                // Example: N 3 and entry 10 at byte 4 for sortKey 1 give base 18.
                short base = (short) ((GestureEngine.readShort(data, 0) << 1) + 2 + GestureEngine.readShort(data, (animState.sortKey << 1) + 2));
                // Value offsets are relative to base; an offset of 0 means the pair has no
                // sequence, and run then returns false.
                short offset = GestureEngine.readShort(data, (animState.value << 1) + base);
                animState.scriptStart = (short) (offset == 0 ? 0 : base + offset);
                if (animState.scriptStart == 0) {
                    animState.scriptPos = 0;
                    return result;
                }

                // scriptStart stays set, so later calls skip this lookup until a change of sortKey
                // or value triggers reset.
                animState.scriptPos = 0;
            }

            // waitCount counts calls to wait, and no op runs while it is positive. waitReload is the reload
            // value set by op 5.
            if (animState.waitCount <= 0) {
                while (running != 0) {
                    // Each op has a 2-byte header, and scriptPos moves past its operands. Ops 127 and
                    // 119 end the step, and 119 also rewinds to the start.
                    int pos = animState.scriptStart + animState.scriptPos;
                    byte op = data[pos];
                    // Op 127 advances past itself, so after waitReload calls the sequence
                    // continues with the next op.
                    if (op == 127) {
                        animState.waitCount = animState.waitReload;
                        animState.scriptPos += 2;
                        break;
                    }

                    if (op == 119) {
                        animState.waitCount = animState.waitReload;
                        animState.scriptPos = 0;
                        break;
                    }

                    // scriptPos is not advanced, so the loop revisits this op until waitCount drops to 0,
                    // then sets state bit 1.
                    if (op == 113) {
                        --animState.waitCount;
                        if (animState.waitCount <= 0) {
                            animState.waitCount = animState.waitReload;
                            animState.state |= 1;
                            break;
                        }
                        continue;
                    }

                    // Op 112 switches value to its operand. The next run sees value differ from
                    // lastValue, resets the record and starts that sequence, so bit 1 stays set
                    // only until then.
                    if (op == 112) {
                        animState.waitCount = animState.waitReload;
                        animState.value = data[pos + 2];
                        animState.scriptPos = 0;
                        animState.state |= 1;
                        break;
                    }

                    // The operand size sets the advance: ops 3, 11 and 12 take three bytes, ops 4
                    // and 5 one byte, op 6 two shorts, op 32 one byte and four shorts, and ops 20,
                    // 21, 30 and 31 none.
                    switch (op) {
                        case 3:
                            animState.imageId = (short) GestureEngine.unsignedByte(data[pos + 2]);
                            animState.frame = (short) GestureEngine.unsignedByte(data[pos + 3]);
                            animState.flip = GestureEngine.unsignedByte(data[pos + 4]);
                            animState.scriptPos += 5;
                            // Clears state bit 8, which op 32 sets.
                            animState.state &= -9;
                            break;
                        case 4:
                            animState.flagByte = data[pos + 2];
                            animState.scriptPos += 3;
                            break;
                        case 5:
                            // Op 5 sets the reload value and starts a wait, but the loop still
                            // runs on to the next op in this call.
                            animState.waitReload = data[pos + 2];
                            animState.waitCount = animState.waitReload;
                            animState.scriptPos += 3;
                            break;
                        case 6:
                            animState.shiftX = GestureEngine.readShort(data, pos + 2);
                            animState.shiftY = GestureEngine.readShort(data, pos + 4);
                            animState.scriptPos += 6;
                            break;
                        default:
                            switch (op) {
                                case 11:
                                    // Ops 11 and 12 add 1000 and 2000 to imageId and read their
                                    // operands as signed bytes, unlike op 3.
                                    animState.imageId = (short) (data[pos + 2] + 1000);
                                    animState.frame = data[pos + 3];
                                    animState.flip = data[pos + 4];
                                    animState.scriptPos += 5;
                                    break;
                                default:
                                    switch (op) {
                                        case 12:
                                            animState.imageId = (short) (data[pos + 2] + 2000);
                                            animState.frame = data[pos + 3];
                                            animState.flip = data[pos + 4];
                                            animState.scriptPos += 5;
                                            break;
                                        default:
                                            switch (op) {
                                                case 20:
                                                    animState.count = 0;
                                                    animState.scriptPos += 2;
                                                    break;
                                                case 21:
                                                    animState.count = 1;
                                                    animState.scriptPos += 2;
                                                    break;
                                                case 30:
                                                    // -3 clears only bit 2, while op 31 sets the state
                                                    // to exactly 2 and drops the other bits, as op 32
                                                    // does with 8.
                                                    animState.state &= -3;
                                                    animState.scriptPos += 2;
                                                    break;
                                                case 31:
                                                    animState.state = 2;
                                                    animState.scriptPos += 2;
                                                    break;
                                                case 32:
                                                    animState.imageId = (short) GestureEngine.unsignedByte(data[pos + 2]);
                                                    animState.frameWidth = GestureEngine.readShort(data, pos + 3);
                                                    animState.frameHeight = GestureEngine.readShort(data, pos + 5);
                                                    animState.frame = GestureEngine.readShort(data, pos + 7);
                                                    animState.flip = GestureEngine.readShort(data, pos + 9);
                                                    animState.scriptPos += 11;
                                                    animState.state = 8;
                                                    break;
                                                default:
                                                    // An unknown op rewinds the sequence and ends this
                                                    // call's loop without reloading waitCount.
                                                    animState.scriptPos = 0;
                                                    running = 0;
                                            }
                                    }
                            }
                    }
                }
            } else {
                // While a wait is pending, each call only counts down; ops resume on the call
                // after the count reaches 0.
                --animState.waitCount;
            }
        } catch (Exception e) {
            // Any exception, such as a read past the end of the script, is printed, and the call
            // still returns true.
            e.printStackTrace();
        }

        return true;
    }
}
