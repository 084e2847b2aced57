/**
 * Holds 24 packed item slots. Bits 0..11 hold the id, bits 12..19 a value from the shared stat
 * table, bits 20..27 a count, and bit 28 a flag. Ids of 200 and up stack to 99 per slot, while
 * lower ids take one slot each with count 100. addAmount inserts new slots in ascending id order,
 * removeAmount and clearSlot call compact to move empty slots to the end, and sumCount relies on
 * that order to stop early. The static lookups load the stat table on first use.
 */
public final class Inventory {

    public int[] slots; // packed slots: id | stat << 12 | count << 20, bit 28 = flag
    public static TextLoader stats; // shared stat table loader
    public static final int[] slotLimits;

    public Inventory() {
        this.slots = new int[24];
    }

    public static final void ensureStats() {
        if (Inventory.stats == null) {
            (Inventory.stats = new TextLoader()).loadScript(1, 2);
            Inventory.stats.firstOnly = true;
        }
    }

    public static final String statName(final int n) {
        ensureStats();
        Inventory.stats.readValues(n & 0xFFF);
        return Inventory.stats.readLine();
    }

    public static final int statValue(final int n) {
        ensureStats();
        Inventory.stats.readValues(n & 0xFFF);
        return Inventory.stats.getValue(0);
    }

    public static final int statScaled(final int n) {
        ensureStats();
        Inventory.stats.readValues(n & 0xFFF);
        int n2;
        // For ids below 200 the count scales half the table value as a percentage: value 40 with
        // count 50 gives 40/2*50/100 = 10, while count 100 returns the full 40.
        if ((n & 0xFFF) < 200 && (n2 = (n >> 20 & 0xFF)) != 100) {
            return Inventory.stats.getValue(1) / 2 * n2 / 100;
        }
        return Inventory.stats.getValue(1);
    }

    public final int countEmpty() {
        int n = 0;
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] == 0) {
                ++n;
            }
        }
        return n;
    }

    public final void saveState(final RecordStream recordStream) {
        recordStream.writeInts(this.slots);
    }

    public final void loadState(final RecordStream recordStream) {
        recordStream.readInts(this.slots);
    }

    // returns the amount that did not fit
    public final int addAmount(int level, int n) {
        if (n == 0) {
            return 0;
        }
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < this.slots.length; ++i) {
            final int n4 = this.slots[i] & 0xFFF;
            final int n5 = this.slots[i] >> 20 & 0xFF;
            // n3 ends as the insertion point: the first slot that is empty or holds a larger id,
            // or the last index if there is none.
            n3 = i;
            if ((level & 0xFFF) < n4 || n4 == 0) {
                break;
            }
            // Equal ids below 200 fall through, so the loop moves past them and the new slot is
            // inserted after them.
            if ((level & 0xFFF) == n4 && n4 >= 200 && n5 < 99) {
                if ((n2 = n5 + n) > 99) {
                    n = n2 - 99;
                    n2 = 99;
                    // On overflow the spill goes into a new slot that carries this slot's stat and
                    // flag bits, with the count cleared.
                    level = (this.slots[i] & 0xF00FFFFF);
                } else {
                    n = 0;
                }
                this.slots[i] = ((this.slots[i] & 0xF00FFFFF) | n2 << 20);
                if (n == 0) {
                    return 0;
                }
            }
        }
        // When the last slot is occupied nothing new is inserted, and the whole remaining amount
        // is returned.
        if (this.slots[this.slots.length - 1] > 0) {
            return n;
        }
        // Non-stacking ids insert a single slot with count 100 whatever n is, and report nothing
        // left over.
        if ((level & 0xFFF) < 200) {
            this.insertSlot(n3, level, 100);
            return 0;
        }
        if (n > 99) {
            n2 = 99;
        } else {
            n2 = n;
        }
        this.insertSlot(n3, level, n2);
        // The recursive call places the rest in further slots. Adding 150 of id 205 to an empty
        // inventory fills slot 0 with 99; the recursive call passes that full slot and inserts 51
        // in slot 1.
        return this.addAmount(level, n - n2);
    }

    public final void insertSlot(final int n, final int n2, final int n3) {
        // Shifts the tail one place right and drops the last slot, which addAmount has checked is
        // empty.
        System.arraycopy(this.slots, n, this.slots, n + 1, this.slots.length - n - 1);
        this.slots[n] = (n2 | statValue(n2) << 12 | n3 << 20);
    }

    public final void clearSlot(final int n) {
        this.slots[n] = 0;
        this.compact();
    }

    public final boolean removeAmount(final int n, int n2) {
        boolean b = false;
        final int n3 = n & 0xFFF;
        // Scanning from the end takes from the later stack of an id first: with stacks of 99 and
        // 30, removing 40 clears the 30 and lowers the 99 to 89.
        for (int i = this.slots.length - 1; i >= 0 && n2 > 0; --i) {
            if ((this.slots[i] & 0xFFF) == n3) {
                int n4 = this.slots[i] >> 20 & 0xFF;
                // A non-stacking slot satisfies the whole request, so at most one such slot is
                // cleared per call.
                if (n3 < 200) {
                    n4 = n2;
                }
                if (n4 > n2) {
                    this.slots[i] = ((this.slots[i] & 0xF00FFFFF) | n4 - n2 << 20);
                    b = true;
                    break;
                }
                n2 -= n4;
                this.slots[i] = 0;
                b = true;
            }
        }
        if (b) {
            this.compact();
        }
        // Returns true if anything was removed, even when fewer than n2 were found.
        return b;
    }

    // moves the filled slots over the empty ones
    public final void compact() {
        int n = -1;
        for (int i = 0; i < this.slots.length; ++i) {
            // After a zero slot, the next filled slot shifts the tail left by one, and recursion
            // rescans until no gap precedes a filled slot.
            if (n >= 0 && this.slots[i] > 0) {
                System.arraycopy(this.slots, i, this.slots, n, this.slots.length - i);
                this.slots[this.slots.length - 1] = 0;
                this.compact();
                return;
            }
            if (this.slots[i] == 0) {
                n = i;
            }
        }
    }

    public final int sumCount(final int n) {
        int n2 = 0;
        final int n3 = n & 0xFFF;
        for (int i = 0; i < this.slots.length; ++i) {
            final int n4;
            // Stops at the first empty slot or larger id, so only matching slots placed before
            // that point are summed.
            if ((n4 = (this.slots[i] & 0xFFF)) == 0 || n4 > n3) {
                break;
            }
            if (n4 == n3) {
                n2 += (this.slots[i] >> 20 & 0xFF);
            }
        }
        return n2;
    }

    public final void setFlagged(final int n, final int n2, final boolean b) {
        for (int i = 0; i < this.slots.length; ++i) {
            // Matches every slot whose id falls in hundred-range n2 (id / 100), and also the exact
            // id given in n.
            if (n2 == (this.slots[i] & 0xFFF) / 100 || (n & 0xFFF) == (this.slots[i] & 0xFFF)) {
                if (b) {
                    this.slots[i] |= 0x10000000;
                } else {
                    this.slots[i] &= 0xFFFFFFF;
                }
            }
        }
    }

    public final void setCount(final int n, final int n2) {
        for (int i = 0; i < this.slots.length; ++i) {
            final int n3 = this.slots[i] & 0xFFF;
            // A value above 0x0FFFFFFF has the flag bit set; only the first flagged slot in range
            // n changes.
            if (this.slots[i] > 268435455 && n3 / 100 == n) {
                this.slots[i] = ((this.slots[i] & 0xF00FFFFF) | n2 << 20);
                return;
            }
        }
    }

    public final int countFlagged(final int n) {
        for (int i = 0; i < this.slots.length; ++i) {
            final int n2 = this.slots[i] & 0xFFF;
            if (this.slots[i] > 268435455 && n2 / 100 == n) {
                return this.slots[i] >> 20 & 0xFF;
            }
        }
        return 0;
    }

    public final void applyScaled(int addCount) {
        for (int i = 0; i < this.slots.length; ++i) {
            // Slots are in id order, so the amount fills id 200 stacks first at four per unit,
            // then 201 at two, then 202 at one. Adding 10 to a 200 stack of 90 adds 40, caps at 99
            // and carries 31/4 = 7 on.
            switch (this.slots[i] & 0xFFF) {
                case 202: {
                    addCount = this.addCount(i, addCount);
                    break;
                }
                case 201: {
                    addCount = this.addCount(i, addCount * 2) / 2;
                    break;
                }
                case 200: {
                    addCount = this.addCount(i, addCount * 4) / 4;
                    break;
                }
            }
        }
    }

    // returns the part above the cap of 99
    public final int addCount(final int n, final int n2) {
        int n3 = this.slots[n] >> 20 & 0xFF;
        int n4;
        if ((n3 += n2) > 99) {
            n4 = n3 - 99;
            n3 = 99;
        } else {
            n4 = 0;
        }
        // Only bits 20..27 are replaced; the id, stat and flag bits stay.
        this.slots[n] = ((this.slots[n] & 0xF00FFFFF) | n3 << 20);
        return n4;
    }

    public final int findFlagged(final int n) {
        for (int i = 0; i < this.slots.length; ++i) {
            final int n2 = this.slots[i] & 0xFFF;
            if (this.slots[i] > 268435455 && n2 / 100 == n) {
                return i;
            }
        }
        return -1;
    }

    static {
        slotLimits = new int[] { 42, 42, 5, 0, 29, 8 };
    }

}
