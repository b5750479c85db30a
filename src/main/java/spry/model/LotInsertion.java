package spry.model;

import java.util.Date;

import spry.input.DataFile;
import spry.model.bin.BinSummaryList;
import spry.model.part.DefaultPartResultHolder;

/**
 * The testing of one lot/sublot in one data file.
 */
public interface LotInsertion {
    DataFile getSourceFile();

    Lot getLot();

    void setLot(Lot lot);

    String getSubLotLabel();

    Program getProgram();

    Date getStart();

    Date getFinish();

    Date getSetup();

    int getPartResultCount();

    int getGoodCount();

    int getTestCount();

    /**
     * @return the mean PRR test time of the parts, in milliseconds
     */
    float getAvgTestTime();

    long getFileSize();

    /**
     * @return a text field of the file's MIR, MRR, SDR or WIR by its STDF name (e.g. "node_nam"), "" if absent
     */
    String getAttribute(String stdfField);

    String getDescription();

    DefaultPartResultHolder getPartResultHolder();

    BinSummaryList getHardBins();

    BinSummaryList getSoftBins();
}
