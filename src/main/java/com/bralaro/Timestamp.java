package com.bralaro;

/**
 * Read limits of an FQE package: a date window in milliseconds and a count of reads left. A null
 * value sets no limit.
 */
class Timestamp {
    private Long start;
    private Long end;
    private Integer count;

    Timestamp(Long start, Long end, Integer count) {
        this.start = start;
        this.end = end;
        this.count = count;
    }

    Long getStart() {
        return start;
    }

    Long getEnd() {
        return end;
    }

    Integer getCount() {
        return count;
    }

    void setCount(Integer count) {
        this.count = count;
    }
}
