# Stand-in for the framework's make include, in its plainest working form. The generated make settings of a
# project (generated/cpp/<name>/GeneratedCode/Make.generated, included by the project's Makefile) set NAME,
# KIND (class or deploy-unit) and, for a deploy unit, EXECUTABLES and CLASS_LIBS, then include this file.
# make runs in the project folder: "make [CPU=<cpu>] all" compiles the user code (src/) and the generated
# code (generated/cpp/) with the machine's compiler into
#   build/lib/$(CPU)/libfesa-class-$(NAME).a   for a class,
#   build/bin/$(CPU)/<executable>              for a deploy unit, linked with the libraries of its classes;
# "make clean" removes build/. The include folders of the classes a project uses are in its make.includes
# (INCLUDES), which the plug-in writes when it synchronizes the project.
CPU ?= $(shell uname -m)
CXXFLAGS ?= -O2 -Wall
-include make.includes
CPPFLAGS += -Isrc -Igenerated/cpp $(INCLUDES)

OBJ_DIR := build/obj/$(CPU)
SOURCES := $(shell find src generated/cpp -name '*.cpp')
OBJECTS := $(SOURCES:%.cpp=$(OBJ_DIR)/%.o)

all:

ifeq ($(KIND),class)
TARGETS := build/lib/$(CPU)/libfesa-class-$(NAME).a
$(TARGETS): $(OBJECTS)
	@mkdir -p $(@D)
	$(AR) rcs $@ $^
else
TARGETS := $(EXECUTABLES:%=build/bin/$(CPU)/%)
$(TARGETS): $(OBJECTS) $(CLASS_LIBS)
	@mkdir -p $(@D)
	$(CXX) $(LDFLAGS) -o $@ $^ $(LDLIBS)
endif

all: $(TARGETS)

$(OBJ_DIR)/%.o: %.cpp
	@mkdir -p $(@D)
	$(CXX) $(CPPFLAGS) $(CXXFLAGS) -MMD -MP -c -o $@ $<

clean:
	rm -rf build

.PHONY: all clean
-include $(OBJECTS:.o=.d)
