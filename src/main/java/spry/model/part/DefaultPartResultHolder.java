/*
 * Pairs the part list of one lot insertion with the test summaries of the same insertion. The
 * getters return the held list and summary object themselves, so callers such as
 * ActualLotInsertion.addPart change them in place.
 */
package spry.model.part;

import java.util.ArrayList;
import java.util.List;

import spry.model.BasicSummaryList;

/**
 * The parts of a lot insertion and the summaries of its tests.
 */
public class DefaultPartResultHolder {
    final List<PartInsertion> parts;
    final BasicSummaryList basicSummaryList;

    public DefaultPartResultHolder() {
        this(new ArrayList<>(), new BasicSummaryList());
    }

    /**
     * Both arguments are held as given, so the caller shares them with this holder.
     */
    public DefaultPartResultHolder(List<PartInsertion> parts, BasicSummaryList basicSummaryList) {
        this.parts = parts;
        this.basicSummaryList = basicSummaryList;
    }

    public List<PartInsertion> getParts() {
        return parts;
    }

    public BasicSummaryList getBasicSummaryList() {
        return basicSummaryList;
    }
}
