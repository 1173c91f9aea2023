/*
 * Base class for one link in a handler chain. Each handler keeps its successor, set through
 * setNext, along with the given service handle and its own PressureParser. Subclasses implement
 * process and may pass data on to next.
 */
package cn.renrador.pen.chain;

import cn.renrador.pen.service.PenService;
import cn.renrador.pen.utils.PressureParser;

public abstract class ChainHandler<D> {
    protected ChainHandler<D> next;
    protected PenService.ServiceHandle service;
    protected PressureParser pressureParser;

    public ChainHandler(PenService.ServiceHandle service) {
        this.service = service;
        this.pressureParser = new PressureParser();
    }

    public void setNext(ChainHandler<D> next) {
        this.next = next;
    }

    public abstract void process(D data);
}
