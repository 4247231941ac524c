#!/usr/bin/env python3
"""Stand-ins for the four trained ONNX models that NativeTrackingEngine opens (the trained weights
can't be had here). Each is built from plain operations (pooling, convolution, arithmetic) so that
its outputs really come from its input, with the shapes the engine feeds and reads:
  nanotrack_backbone_dyn.onnx  [1,3,H,W] -> [1,3,h,w]: mean colour of 16 px cells (8x8 for 127 px,
                               16x16 for 255 px).
  nanotrack_head_sim.onnx      template [1,3,8,8], search [1,3,16,16] -> cls [1,2,16,16] (background
                               0, foreground = how well the template matches the search map around
                               each cell) and reg [1,4,16,16] (l, t, r, b in crop pixels: a box of the
                               template figure's aspect, at the size the exemplar crop gives it).
  osnet_ain_x1_0_msmt17.onnx   [1,3,256,128] -> [1,96]: the colour layout of the crop on an 8x4 grid,
                               centred, so one figure scores above another of other colours.
  nanodet_2022nov.onnx         [1,3,416,416] BGR 0-255 -> per stride 8/16/32 a class output
                               [1,cells,1] (cells whose colour stands out from the frame's mean) and an
                               edge distribution [1,cells,32] peaking at the distance to the figure's
                               edges.
Run: python3 stubs/gen_models.py (Debian's python3-onnx); writes src/main/assets/models/."""
import os
import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "models")


class Graph:
    def __init__(self):
        self.nodes, self.inits, self.n = [], [], 0

    def const(self, value):
        self.n += 1
        name = "c%d" % self.n
        self.inits.append(numpy_helper.from_array(np.asarray(value, dtype=np.int64 if isinstance(value, list) and all(isinstance(v, int) for v in value) else np.float32), name))
        return name

    def op(self, kind, inputs, out=None, **attrs):
        self.n += 1
        out = out or "t%d" % self.n
        self.nodes.append(helper.make_node(kind, inputs, [out], **attrs))
        return out

    def save(self, file, inputs, outputs):
        graph = helper.make_graph(self.nodes, os.path.splitext(file)[0], inputs, outputs, self.inits)
        save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], ir_version=8), os.path.join(OUT, file))


def tensor(name, shape):
    return helper.make_tensor_value_info(name, TensorProto.FLOAT, shape)


def backbone():
    g = Graph()
    pooled = g.op("AveragePool", ["input"], kernel_shape=[16, 16], strides=[16, 16], ceil_mode=1, count_include_pad=0)
    g.op("Mul", [pooled, g.const(1 / 255.0)], "features")
    g.save("nanotrack_backbone_dyn.onnx", [tensor("input", [1, 3, "H", "W"])], [tensor("features", [1, 3, "h", "w"])])


def head():
    g = Graph()
    # Mean squared difference between the template and the 8x8 search window centred on each cell.
    padded = g.op("Pad", ["search", g.const([0, 0, 4, 4, 0, 0, 3, 3])], mode="edge")
    cross = g.op("Conv", [padded, "template"])
    energy = g.op("Conv", [g.op("Mul", [padded, padded]), g.const(np.ones((1, 3, 8, 8)))])
    own = g.op("ReduceSum", [g.op("Mul", ["template", "template"])], keepdims=1)
    ssd = g.op("Add", [g.op("Sub", [energy, g.op("Mul", [cross, g.const(2.0)])]), own])
    foreground = g.op("Sub", [g.const(4.0), g.op("Mul", [ssd, g.const(150.0 / 192)])])
    g.op("Concat", [g.op("Mul", [foreground, g.const(0.0)]), foreground], "cls", axis=1)
    # The figure is what differs from the template's mean colour; its extent on each axis, in cells,
    # is the profile's sum over its peak.
    mean = g.op("ReduceMean", ["template"], axes=[2, 3], keepdims=1)
    diff = g.op("Sub", ["template", mean])
    figure = g.op("ReduceSum", [g.op("Mul", [diff, diff]), g.const([1])], keepdims=1)
    figure = g.op("Relu", [g.op("Sub", [figure, g.op("Mul", [g.op("ReduceMax", [figure], keepdims=1), g.const(0.2)])])])
    extent = []
    for axis in (2, 3):
        profile = g.op("ReduceSum", [figure, g.const([axis])], keepdims=1)
        extent.append(g.op("Div", [g.op("ReduceSum", [profile], keepdims=1), g.op("Add", [g.op("ReduceMax", [profile], keepdims=1), g.const(1e-6)])]))
    aspect = g.op("Clip", [g.op("Div", [extent[0], g.op("Add", [extent[1], g.const(1e-6)])]), g.const(0.2), g.const(5.0)])
    # A box of that aspect, sized as the exemplar crop's context padding makes it: half height is
    # 127 / sqrt((3a + 1)(a + 3)), so the tracked size stays as selected.
    q = g.op("Mul", [g.op("Add", [g.op("Mul", [aspect, g.const(3.0)]), g.const(1.0)]), g.op("Add", [aspect, g.const(3.0)])])
    half_h = g.op("Div", [g.const(127.0), g.op("Sqrt", [q])])
    half_w = g.op("Mul", [half_h, aspect])
    box = g.op("Concat", [half_w, half_h, half_w, half_h], axis=1)
    g.op("Expand", [box, g.const([1, 4, 16, 16])], "reg")
    g.save("nanotrack_head_sim.onnx", [tensor("template", [1, 3, 8, 8]), tensor("search", [1, 3, 16, 16])],
           [tensor("cls", [1, 2, 16, 16]), tensor("reg", [1, 4, 16, 16])])


def osnet():
    g = Graph()
    pooled = g.op("Flatten", [g.op("AveragePool", ["input"], kernel_shape=[32, 32], strides=[32, 32])])
    g.op("Sub", [pooled, g.op("ReduceMean", [pooled], axes=[1], keepdims=1)], "embedding")
    g.save("osnet_ain_x1_0_msmt17.onnx", [tensor("input", [1, 3, 256, 128])], [tensor("embedding", [1, 96])])


def nanodet():
    g = Graph()
    mean = g.op("ReduceMean", ["data"], axes=[2, 3], keepdims=1)
    # Counting kernels: channel 0 sums the 8 cells ending at a cell from the left, 1 from above,
    # 2 to the right, 3 below.
    count = np.zeros((4, 1, 15, 15), dtype=np.float32)
    count[0, 0, 7, 0:8] = count[1, 0, 0:8, 7] = count[2, 0, 7, 7:15] = count[3, 0, 7:15, 7] = 1
    kernel, bins = g.const(count), g.const(np.arange(8, dtype=np.float32).reshape(1, 1, 8, 1, 1))
    outputs = []
    for stride in (8, 16, 32):
        grid = 416 // stride
        pooled = g.op("AveragePool", ["data"], kernel_shape=[stride, stride], strides=[stride, stride])
        diff = g.op("Sub", [pooled, mean])
        distance = g.op("Sqrt", [g.op("ReduceSum", [g.op("Mul", [diff, diff]), g.const([1])], keepdims=1)])
        score = g.op("Sigmoid", [g.op("Mul", [g.op("Sub", [distance, g.const(40.0)]), g.const(0.15)])])
        g.op("Reshape", [score, g.const([1, grid * grid, 1])], "cls_%d" % stride)
        edges = g.op("Clip", [g.op("Sub", [g.op("Conv", [score, kernel], pads=[7, 7, 7, 7]), g.const(0.5)]), g.const(0.0), g.const(7.0)])
        gap = g.op("Sub", [bins, g.op("Unsqueeze", [edges, g.const([2])])])
        logits = g.op("Transpose", [g.op("Mul", [g.op("Mul", [gap, gap]), g.const(-2.0)])], perm=[0, 3, 4, 1, 2])
        g.op("Reshape", [logits, g.const([1, grid * grid, 32])], "dis_%d" % stride)
        outputs += [tensor("cls_%d" % stride, [1, grid * grid, 1]), tensor("dis_%d" % stride, [1, grid * grid, 32])]
    g.save("nanodet_2022nov.onnx", [tensor("data", [1, 3, 416, 416])], outputs)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    backbone(); head(); osnet(); nanodet()
